package com.quarera.phoenix2;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import app.model.Plu;
import app.model.StringPair;

/**
 * Lists the allergens of a PLU before it is ordered; OK goes on, cancel stops. A PLU without
 * allergens goes on at once.
 */
public class AllergenDialog {

    /**
     * cancelled is true for the cancel button and for a back press or outside tap; false only for
     * OK.
     */
    public interface AllergenCallback {
        void onResult(boolean cancelled);
    }

    private final Context context;
    private final Plu plu;
    private final AllergenCallback callback;

    public AllergenDialog(Context context, Plu plu, AllergenCallback callback) {
        this.context = context;
        this.plu = plu;
        this.callback = callback;
    }

    public void show() {
        StringBuilder text = new StringBuilder();
        for (StringPair allergen : plu.getAllergens()) {
            text.append(allergen.getKey()).append(": ").append(allergen.getValue()).append('\n');
        }
        // With no allergens no dialog appears and the callback runs at once, before show returns.
        if (text.length() == 0) {
            callback.onResult(false);
            return;
        }
        // trim drops the newline after the last allergen line.
        new AlertDialog.Builder(context)
                .setTitle(plu.getName())
                .setMessage(text.toString().trim())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onResult(false))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onResult(true))
                .setOnCancelListener(dialog -> callback.onResult(true))
                .show();
    }
}
