/*
 * Builds and shows a two-item chooser. Each item starts an outside activity with its own request
 * code, which lets MemberActivity.onActivityResult tell camera and gallery results apart. The
 * activity passed in must be a MemberActivity, because the cancel handler casts it to one.
 */
package com.priretec.priretec.extensions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import com.priretec.priretec.activities.MemberActivity;

/**
 * Asks whether a page's file input takes a photo from the camera or the gallery. The chosen
 * image comes back through MemberActivity.onActivityResult; cancelling hands null to the waiting
 * upload callback.
 */
public class ImageCaptureDialog {
    /**
     * MemberActivity.onActivityResult matches these codes; they differ from its purchase request
     * code.
     */
    public static final int REQUEST_CAMERA = 1, REQUEST_GALLERY = 2;
    private Activity activity;

    public ImageCaptureDialog(Activity activity) {
        this.activity = activity;
    }

    public AlertDialog getImageDialog() {
        return new AlertDialog.Builder(activity)
                .setTitle("Fotoğraf seç")
                .setItems(new String[]{"Kamera", "Galeri"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item order decides the action: index 0 is the camera and any other
                        // index is the gallery.
                        if (which == 0) {
                            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                        } else {
                            activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancel covers back or a tap outside the list, not choosing an item. It
                    // answers the page's input with null even though nothing was picked.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ((MemberActivity) activity).onImageChosen(null);
                    }
                })
                .show();
    }
}
