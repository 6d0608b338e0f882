/*
 * Picks the most specific overlay for a drawable or string resource by building resource names
 * from the original entry name, the lower-cased device name and the customer name. It tries the
 * product-plus-carrier name first, then the carrier name, then the product name. If none exists,
 * it returns the original id.
 */
package com.motorola.messaging.settings;

import android.content.Context;
import android.os.Build;

import com.motorola.messaging.logger.Logger;

public class OverlayResources {

    public static int getDrawableOverlaidResourceId(Context ctx, int initialResourceId) {
        return getOverlaidResourceId(ctx, initialResourceId, "drawable");
    }

    public static int getStringOverlaidResourceId(Context ctx, int initialResourceId) {
        return getOverlaidResourceId(ctx, initialResourceId, "string");
    }

    private static int getOverlaidResourceId(Context ctx, int initialResourceId, String resourceType) {
        // Entry name without package or type, e.g. "app_icon".
        String resourceName = ctx.getResources().getResourceEntryName(initialResourceId);

        // This may block while the customer name is first resolved.
        String carrierName = CustomerManager.getCustomer();
        String productName = Build.DEVICE.toLowerCase();

        StringBuilder carrierProductOverlayName = new StringBuilder();
        // For example, "app_icon" on device "foo" with customer "acg5" becomes
        // app_icon_foo_acg5_overlay.
        carrierProductOverlayName.append(resourceName).append("_").append(productName);
        carrierProductOverlayName.append("_").append(carrierName).append("_overlay");
        int carrierProductOverlayID = ctx.getResources()
            .getIdentifier(carrierProductOverlayName.toString(),
                resourceType, ctx.getPackageName());

        int overlaidResourceId;

        if (carrierProductOverlayID != 0) {
           if (Logger.MSG_DEVELOPMENT) {
                Logger.debug("OverlayResources",
                             "Applying carrier and product overlay for resource: " + resourceName);
           }

           overlaidResourceId = carrierProductOverlayID;
        }
        else {
            StringBuilder carrierOverlayName = new StringBuilder();
            // Unlike the settings overlays, a carrier-only overlay here wins over a product-only
            // one.
            carrierOverlayName.append(resourceName).append("_").append(carrierName).append("_overlay");

            int carrierOverlayId = ctx.getResources()
                .getIdentifier(carrierOverlayName.toString(),
                    resourceType, ctx.getPackageName());
            if (carrierOverlayId != 0) {
                if (Logger.MSG_DEVELOPMENT) {
                    Logger.debug("OverlayResources",
                        "Applying carrier overlay for resource: " + resourceName);
                }

                overlaidResourceId = carrierOverlayId;
            }
            else {
                StringBuilder productOverlayName = new StringBuilder();
                productOverlayName.append(resourceName).append("_").append(productName).append("_overlay");

                int productOverlayId = ctx.getResources()
                    .getIdentifier(productOverlayName.toString(),
                        resourceType, ctx.getPackageName());
                if (productOverlayId != 0) {
                    if (Logger.MSG_DEVELOPMENT) {
                        Logger.debug("OverlayResources",
                            "Applying product overlay for resource: " + resourceName);
                    }
                    overlaidResourceId = productOverlayId;
                }
                else {
                    // No overlay found, so the caller's id is returned unchanged.
                    overlaidResourceId = initialResourceId;
                }
            }
        }

        return overlaidResourceId;
    }
}
