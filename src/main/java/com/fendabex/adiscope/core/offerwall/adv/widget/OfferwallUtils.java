/*
 * Holds the static helpers the offerwall screens share. They turn reward amounts into text grouped
 * in Korean units, map status and campaign-type codes to drawable ids looked up by name through
 * ResId, and open offer pages with the media and user ids added. loadImage shows a row image from
 * AdvancedOfferwallActivity.imageCache or starts a download task that sets the bitmap later on the
 * main thread.
 */
package com.fendabex.adiscope.core.offerwall.adv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fendabex.adiscope.core.AdiscopeCore;
import com.fendabex.adiscope.core.util.Logger;
import com.fendabex.adiscope.core.model.adv.OfferwallItem;
import com.fendabex.adiscope.core.model.adv.SponsorshipItem;
import com.fendabex.adiscope.core.network.SessionManager;
import com.fendabex.adiscope.core.offerwall.adv.act.AdvancedOfferwallActivity;
import com.fendabex.adiscope.core.offerwall.adv.holder.ItemHolder;
import com.fendabex.adiscope.util.ResId;
import com.fendabex.adiscope.util.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class OfferwallUtils {

    /**
     * Splits the decimal digits into groups of four from the right, strips each group's leading
     * zeros, adds 만, 억, 조 or 경 as a suffix and then appends unit. For 123456789 with unit P, the
     * groups are 6789, 2345 and 1, which gives 1억2345만6789P.
     */
    public static String formatReward(long reward, String unit, boolean isWon) {
        String strAmount = reward + "";
        String units = "";
        String higherDigits = "";
        String tenThousands = "";
        String hundredMillions = "";
        String trillions = "";
        String result = "";
        if (strAmount.length() >= 4) {
            units = strAmount.substring(strAmount.length() - 4);
            higherDigits = strAmount.substring(0, strAmount.length() - 4);
        } else {
            units = strAmount;
            higherDigits = "";
        }

        if (higherDigits.length() >= 4) {
            tenThousands = higherDigits.substring(higherDigits.length() - 4);
            higherDigits = higherDigits.substring(0, higherDigits.length() - 4);
        } else {
            tenThousands = higherDigits;
            higherDigits = "";
        }
        if (higherDigits.length() >= 4) {
            hundredMillions = higherDigits.substring(higherDigits.length() - 4);
            higherDigits = higherDigits.substring(0, higherDigits.length() - 4);
        } else {
            hundredMillions = higherDigits;
            higherDigits = "";
        }
        // Digits beyond the sixteenth stay in higherDigits and get 경. A long has at most 19 digits, so no
        // higher group is needed.
        if (higherDigits.length() >= 4) {
            trillions = higherDigits.substring(higherDigits.length() - 4);
            higherDigits = higherDigits.substring(0, higherDigits.length() - 4);
        } else {
            trillions = higherDigits;
            higherDigits = "";
        }

        // A group of only zeros becomes empty and gets no suffix, so 10000 gives 1만 rather than
        // 1만0000.
        units = stripLeadingZeros(units, "");
        tenThousands = stripLeadingZeros(tenThousands, "만");
        hundredMillions = stripLeadingZeros(hundredMillions, "억");
        trillions = stripLeadingZeros(trillions, "조");
        higherDigits = stripLeadingZeros(higherDigits, "경");

        result = higherDigits + trillions + hundredMillions + tenThousands + units;
        if (result.length() == 0) {
            result = "0";
        }

        // keep only the highest group from 억 upwards, otherwise the full amount
        if (isWon) {
            // With isWon, 123456789 becomes 1억, while 12345 stays 1만2345 because it has no group
            // from 억 upwards. The unit is still appended afterwards.
            if (!higherDigits.isEmpty()) {
                result = higherDigits;
            } else if (!trillions.isEmpty()) {
                result = trillions;
            } else if (!hundredMillions.isEmpty()) {
                result = hundredMillions;
            }
        }


        if (unit == null) {
            unit = "";
        }

        result += unit;

        return result;
    }

    /**
     * Finds a string resource by its name. When ResId returns 0, the method returns Unknown
     * Error(n), with defaultIndex as n, instead of reading a resource.
     */
    public static String getStringOrDefault(Context context, String value, int defaultIndex) {
        int id = ResId.getStringId(context, value);

        if (id != 0) {
            Resources res = context.getResources();
            return res.getString(id);
        } else {
            return String.format(Locale.getDefault(), "Unknown Error(%d)", defaultIndex);
        }
    }

    /**
     * A sponsored item goes through getSponsorshipRewardText and any other item through
     * formatReward without the isWon shortening. A null item gives an empty string.
     */
    public static String formatItemReward(OfferwallItem item) {
        if (item != null) {
            if (item.getSponsorshipItem() != null) {
                return getSponsorshipRewardText(item.getSponsorshipItem());
            } else {
                return formatReward(item.getRewardAmount(), item.getRewardUnit(), false);
            }
        }
        return "";
    }

    /**
     * Uses the click reward amount, not the reward amount that getSponsorshipRewardText uses, and
     * puts any non-empty prefix in front of it.
     */
    public static String formatSponsorshipReward(SponsorshipItem item) {
        if (item != null) {
            if (!TextUtils.isEmpty(item.getPrefixReward())) {
                return item.getPrefixReward() + formatReward(item.getClickRewardAmount(), item.getRewardUnit(), false);
            } else {
                return formatReward(item.getClickRewardAmount(), item.getRewardUnit(), false);
            }
        }
        return "";
    }

    /**
     * Moves i past the leading '0' characters. An empty group or one of only zeros ends with i
     * equal to its length and gets no appendix, so 0050 with 만 gives 50만 and 0000 gives an empty
     * string.
     */
    private static String stripLeadingZeros(String digits, String appendix) {
        int i = -1;
        int len = digits.length();
        while (++i < len) {
            if (digits.charAt(i) != '0') {
                break;
            }
        }
        digits = digits.substring(i, digits.length());
        if (digits.length() > 0) {
            digits += appendix;
        }
        return digits;
    }

    /**
     * Statuses 1 and 2 have their own stickers and 3 through 5 share the deadline sticker. Any
     * other status returns 0 in place of a drawable id.
     */
    public static int stickerDrawableId(Context context, int status) {
        switch (status) {
            case 1:
                return ResId.getDrawableId(context, "nps_ic_sticker_participating");
            case 2:
                return ResId.getDrawableId(context, "nps_ic_sticker_success");
            case 3:
            case 4:
            case 5:
                return ResId.getDrawableId(context, "nps_ic_sticker_deadline");
            default:
                return 0;
        }
    }

    /**
     * Uses the same status mapping as stickerDrawableId, with the _2 drawable names.
     */
    public static int stickerDrawableIdAlt(Context context, int status) {
     switch (status) {
      case 1:
       return ResId.getDrawableId(context, "nps_ic_sticker_participating_2");
      case 2:
       return ResId.getDrawableId(context, "nps_ic_sticker_success_2");
      case 3:
      case 4:
      case 5:
       return ResId.getDrawableId(context, "nps_ic_sticker_deadline_2");
      default:
       return 0;
     }
    }

    /**
     * Maps a campaign type to the dark install or event icon. Null, empty or unlisted types return
     * 0, and a switch on a String compares with equals, so the case must match exactly.
     */
    public static int itemTypeDrawableId(Context context, String type) {
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "CPI":
                case "CPE":
                    return ResId.getDrawableId(context, "nps_ic_item_type_install_dark");
                case "CPA":
                case "CPS":
                case "SP_CPA":
                case "SP_CPS":
                    return ResId.getDrawableId(context, "nps_ic_item_type_event_dark");
                default:
                    return 0;
            }
        }
        return 0;
    }

    /**
     * Uses the same mapping as itemTypeDrawableId, with the drawable names that lack the _dark
     * suffix.
     */
    public static int itemTypeDrawableIdAlt(Context context, String type) {
     if (!TextUtils.isEmpty(type)) {
      switch (type) {
       case "CPI":
       case "CPE":
        return ResId.getDrawableId(context, "nps_ic_item_type_install");
       case "CPA":
       case "CPS":
       case "SP_CPA":
       case "SP_CPS":
        return ResId.getDrawableId(context, "nps_ic_item_type_event");
       default:
        return 0;
      }
     }
     return 0;
    }

    /**
     * Looks up nps_anim_vanish by name, attaches it to the view and starts it. Any exception, such
     * as a failed lookup, is caught and leaves the view without the animation.
     */
    public static void playVanishAnimation(Context context, ImageView targetView) {
        try {
            Animation anim = AnimationUtils.loadAnimation(context, ResId.getAnimationId(context, "nps_anim_vanish"));
            targetView.setAnimation(anim);
            anim.start();
        } catch (Exception e) {}
    }

    public static void clearVanishAnimation(ImageView targetView) {
        try {
            targetView.clearAnimation();
        } catch (Exception e) {}
    }

    /**
     * A cached copy is decoded at once on the calling thread; otherwise a download starts and the
     * bitmap comes later. Given a holder, CachedImageDownloadTask drops results for rows rebound
     * meanwhile, and without one ImageDownloadTask sets whatever it downloads. A malformed URL is
     * only logged.
     */
    public static void loadImage(ImageView imageView, String imageUrl, ItemHolder holder) {
        try {
            // only validates the URL
            new URL(imageUrl);

            byte[] result = AdvancedOfferwallActivity.imageCache.get(imageUrl);
            if (result == null) {
                if (holder != null) {
                    // The tag has to be in place before execute, because CachedImageDownloadTask
                    // compares it with its URL when the download ends.
                    imageView.setTag(imageUrl);
                    new CachedImageDownloadTask(imageView, imageUrl, holder).execute();
                } else {
                    imageView.setTag(imageUrl);
                    new ImageDownloadTask(imageView, imageUrl).execute();
                }
            } else {
                try {
                    Bitmap bm = BitmapFactory.decodeByteArray(result, 0, result.length);
                    imageView.setImageBitmap(bm);
                    imageView.setTag(imageUrl);
                } catch (Throwable e) {
                }
            }
        } catch (MalformedURLException e) {
            Logger.log("fileUrl MalformedURLException : " + imageUrl);
        }
    }

    /**
     * Uses the ready-made reward text when there is one; otherwise it formats the reward amount
     * with any prefix in front.
     */
    public static String getSponsorshipRewardText(SponsorshipItem sponsorshipItem) {
        if (sponsorshipItem != null) {
            if (!TextUtils.isEmpty(sponsorshipItem.getRewardText())) {
                return sponsorshipItem.getRewardText();
            } else if (!TextUtils.isEmpty(sponsorshipItem.getPrefixReward())) {
                return sponsorshipItem.getPrefixReward() + formatReward(sponsorshipItem.getRewardAmount(), sponsorshipItem.getRewardUnit(), false);
            } else {
                return formatReward(sponsorshipItem.getRewardAmount(), sponsorshipItem.getRewardUnit(), false);
            }
        }
        return "";
    }

    /**
     * Joins the base URL, pageUrl and a query of mediaId, itemId, creativesId and the encoded user
     * id for unitId, then returns the result of Utils.openUrl. A null or empty pageUrl returns
     * false and opens nothing; itemId 7 with creativesId 3 gives itemId=7&creativesId=3.
     */
    public static boolean openOfferwallUrl(Context context, String pageUrl, String unitId, int itemId, int creativesId) {
        if (!TextUtils.isEmpty(pageUrl)) {
            // Locale.US keeps the ids in ASCII digits, as a URL needs.
            String targetUrl = String.format(Locale.US, "%s%s?mediaId=%s&itemId=%d&creativesId=%d", SessionManager.getInstance().getBaseUrl(), pageUrl,
                AdiscopeCore.getInstance().getMediaId(), itemId, creativesId);
            targetUrl += "&userId=" + AdiscopeCore.getInstance().getEncodedFullUserId(unitId);

            return Utils.openUrl(context, targetUrl);
        }

        return false;
    }
}
