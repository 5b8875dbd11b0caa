/*
 * Opens a chat link to a support number taken from string resources, with a prefilled message, and
 * shows a Toast with the number when the link cannot be opened.
 */
package com.pelteria.datacollector.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.pelteria.datacollector.R;

/** Opens WhatsApp chat for support. */
public final class SupportHelper {

    private SupportHelper() {
    }

    public static void openWhatsAppSupport(Context context) {
        // Everything but digits is removed, so spaces, dashes and a leading plus in the resource
        // do not reach the link.
        String number = context.getString(R.string.support_whatsapp_number)
                .replaceAll("[^0-9]", "");
        String message = context.getString(R.string.support_whatsapp_message);
        try {
            Uri uri = Uri.parse("https://wa.me/" + number + "?text=" + Uri.encode(message));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK lets this start from a non-Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context,
                    "Cannot open WhatsApp. Install WhatsApp or message: +" + number,
                    Toast.LENGTH_LONG).show();
        }
    }
}
