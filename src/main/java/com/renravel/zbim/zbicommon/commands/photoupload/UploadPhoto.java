/*
 * Lets a caller take or pick a photo, then shrinks it, rotates it upright when needed,
 * Base64-encodes it and uploads it, reporting the outcome through ZBi client callbacks. execute
 * checks the request id, group and network, sends an error callback or starts UploadActivity with
 * those values as intent extras. The activity then runs one chain of listener callbacks: a camera
 * or picker result leads to ResizeTask, then optionally RotateTask, then ToBase64Task, then
 * UploadTask. Every task writes to or reads the same cache file. Each failure or cancel sends a
 * callback with null data and finishes the activity.
 */
package com.renravel.zbim.zbicommon.commands.photoupload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.renravel.zbim.zbicommon.Config;
import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.errors.GenericError;
import com.renravel.zbim.zbicommon.commands.tasks.ResizeTask;
import com.renravel.zbim.zbicommon.commands.tasks.RotateTask;
import com.renravel.zbim.zbicommon.commands.tasks.ToBase64Task;
import com.renravel.zbim.zbicommon.commands.tasks.UploadTask;
import com.renravel.zbim.zbicommon.utilities.NetworkUtility;
import com.renravel.zbim.zbicommon.utilities.ResourceUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Command that lets the user take or pick a photo, then resizes, encodes and uploads it.
 */
public class UploadPhoto implements Executable {
    private static final Logger logger = LoggerFactory.getLogger(UploadPhoto.class);

    @Override
    public void execute(Map<String, Object> params, Context context) throws MissingArgumentException {
        // A requestId that is present but not a String throws ClassCastException here.
        String requestId = (String) params.get("requestId");
        logger.debug("Received callback 'requestId': {}", requestId);

        // A missing id is thrown rather than reported, since every error callback below needs an
        // id to address.
        if (requestId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        String group = (String) params.get("group");
        // A missing or empty group gives an IncorrectParams callback and no activity is started.
        if(group == null || group.length() < 1) {
            ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.IncorrectParams);
        } else {

            if (!NetworkUtility.isNetworkConnectionAvailable()) {
                logger.warn("Network not available");
                ZBi.getInstance().sendClientErrorCallback(requestId, GenericError.NetworkNotAvailable);
            } else {
                final Intent uploadIntent = new Intent(context, UploadActivity.class);

                uploadIntent.putExtra(UploadActivity.EXTRA_REQUEST_ID, requestId);

                // Format is optional; when absent the extra is unset, the activity reads null and
                // processFormat falls back to JPEG.
                final Object formatObj = params.get("format");
                if(formatObj != null) {
                    uploadIntent.putExtra(UploadActivity.EXTRA_FORMAT, (String)formatObj);
                }
                uploadIntent.putExtra(UploadActivity.EXTRA_GROUP, group);

                // Needed because context may not be an Activity, and Android refuses to start an
                // activity from such a context without a new task.
                uploadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(uploadIntent);
            }
        }
    }

    /**
     * Activity for choosing a photo for upload
     */
    public static class UploadActivity extends Activity implements ResizeTask.ResizeListener,
            UploadTask.UploadListener, ToBase64Task.EncodeListener, RotateTask.RotateListener {

        private static final int REQUEST_SELECT_PICTURE = 1;
        private static final int REQUEST_CAMERA = 2;
        private static final int DIALOG_TAKE_PHOTO = 0;
        private static final int DIALOG_CHOOSE_EXISTING = 1;
        /**
         * Appended to the cache directory, so the resize, rotate, encode and upload steps all
         * share this one file, each step overwriting or reading the last one's output.
         */
        private static final String PIC_LOCATION = "/tempUploadPhoto.jpg";
        /**
         * Only used as the MediaStore TITLE of the row inserted for the camera; the real file path
         * comes from getPicPath.
         */
        private static final String CAMERA_PIC_LOCATION = "tempUploadCameraPhoto.jpg";
        private static final String TAG = UploadActivity.class.getSimpleName();
        public static final String EXTRA_REQUEST_ID = UploadActivity.class.getName() + ".intentExtraRequestId";
        public static final String EXTRA_GROUP = UploadActivity.class.getName() + ".intentExtraGroup";
        /**
         * execute and onCreate both use this constant, so writer and reader agree on the key.
         */
        public static final String EXTRA_FORMAT = ChoosePhoto.ChooserActivity.class.getName() + ".intentExtraFormat";
        private String callbackId;
        /**
         * Set by onEncodeSuccess and read later by onUploadSuccess for the result map.
         */
        private String encodedImage;
        /**
         * May be rewritten to "JPEG" by processFormat when no format was given, so the result map
         * reports the format actually used.
         */
        private String format;
        private String group;
        private Uri mCameraPic; //used as reference for rotation too
        // set when mCameraPic is the user's own photo from the gallery, which is never deleted
        private boolean mPicked;
        // set while a camera or picker activity started from here has not yet returned
        private boolean mAwaitingResult;
        /**
         * Keys for onSaveInstanceState, which lets a recreated activity resume the flow instead of
         * starting over.
         */
        private static final String STATE_CAMERA_PIC = "cameraPic";
        private static final String STATE_PICKED = "picked";
        private static final String STATE_AWAITING_RESULT = "awaitingResult";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            callbackId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
            group = getIntent().getStringExtra(EXTRA_GROUP);
            format = getIntent().getStringExtra(EXTRA_FORMAT);
            if (savedInstanceState != null) {
                mCameraPic = savedInstanceState.getParcelable(STATE_CAMERA_PIC);
                mPicked = savedInstanceState.getBoolean(STATE_PICKED);
                mAwaitingResult = savedInstanceState.getBoolean(STATE_AWAITING_RESULT);
                // The activity was destroyed while the camera or picker was open; returning here
                // keeps the result for onActivityResult on this new instance and avoids showing a
                // second chooser.
                if (mAwaitingResult) {
                    return;
                }
            }

            try{
                // Probes for a camera: a failure to open throws RuntimeException, and a null
                // return makes release throw NullPointerException, which is also caught, so both
                // cases fall back to the gallery picker.
                Camera device = Camera.open();
                device.release();
                if(!isKindleFire()) {
                    choosePhotoSource();
                } else {
                    chooseExisting();
                }

            } catch(RuntimeException e){
                chooseExisting();
            }
        }

        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable(STATE_CAMERA_PIC, mCameraPic);
            outState.putBoolean(STATE_PICKED, mPicked);
            outState.putBoolean(STATE_AWAITING_RESULT, mAwaitingResult);
        }

        private boolean isKindleFire() {
            // Both strings must match exactly and case-sensitively; on that device the camera
            // option is skipped even if a camera opens.
            return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire");
        }

        @Override
        public void finalize() {
            logger.debug("ChoosePhoto got finalized!");
            // Runs at garbage collection, not at finish(), so the file behind mCameraPic can
            // outlive the activity for some time. Only a camera file is deleted, never a picked one.
            if (mPicked) {
                return;
            }
            // The camera wrote into a MediaStore Uri, so its file path has to be looked up through
            // getPicPath.
            File tmpCameraPhoto = new File(getPicPath(mCameraPic));
            if(tmpCameraPhoto.exists()) {
                tmpCameraPhoto.delete();
            }
        }

        public void choosePhotoSource(){
            logger.debug("choosePhotoSource");
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose photo");
            builder.setCancelable(true);
            // Back-press cancel and the Cancel button give the same null-data "Selection canceled"
            // callback and finish.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                    finish();
                }
            });
            builder.setItems(ResourceUtility.getArrayByName(this, "com_renravel_zbi_photoChooserChoices"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The positions in the com_renravel_zbi_photoChooserChoices array must
                            // match DIALOG_TAKE_PHOTO (0) and DIALOG_CHOOSE_EXISTING (1). Any
                            // other index does nothing.
                            switch (i) {
                                case DIALOG_TAKE_PHOTO:
                                    takePhoto();
                                    break;
                                case DIALOG_CHOOSE_EXISTING:
                                    chooseExisting();
                                    break;
                            }
                        }
                    });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                    finish();
                }
            });
            builder.show();
        }

        private void takePhoto() {
            logger.debug("takePhoto");
            // An empty MediaStore row is inserted first so the camera has a Uri to write the
            // full-size image into through EXTRA_OUTPUT.
            Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, CAMERA_PIC_LOCATION);
            mCameraPic = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPic);

            // Set before launching so that a save during the camera session carries the flag, and
            // onCreate then skips the chooser.
            mAwaitingResult = true;
            startActivityForResult(Intent.createChooser(cameraIntent, "Upload a thing"),REQUEST_CAMERA);
        }

        private void chooseExisting() {
            logger.debug("chooseExisting");
            Intent selectPictureIntent = new Intent();
            selectPictureIntent.setType("image/*");
            selectPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
            mAwaitingResult = true;
            startActivityForResult(Intent.createChooser(selectPictureIntent, "Select Picture"), REQUEST_SELECT_PICTURE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
            logger.debug("onActivityResult: {}", requestCode);
            // Cleared first, because every branch below either continues the chain or finishes.
            mAwaitingResult = false;
            switch (requestCode) {
                case REQUEST_SELECT_PICTURE:
                    if (resultCode == RESULT_OK) {
                        logger.debug("onActivityResult: REQUEST_SELECT_PICTURE");
                        handlePictureSelected(imageReturnedIntent);
                    } else {
                        ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                        finish();
                    }
                    break;
                case REQUEST_CAMERA:
                    logger.debug("onActivityResult: REQUEST_CAMERA");
                    // On camera cancel the inserted MediaStore row is deleted so no empty image
                    // entry remains.
                    if (resultCode != RESULT_OK) {
                        if (mCameraPic != null) {
                            getContentResolver().delete(mCameraPic, null, null);
                        }
                        ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                        finish();
                        break;
                    }
                    // The camera has filled the inserted row, so its file path is resolved and fed
                    // to the resize step.
                    resizeImage(getPicPath(mCameraPic));
                    break;
            }
        }

        private void handlePictureSelected(Intent data) {
            logger.debug("handlePictureSelected");
            // The picker's own Uri replaces mCameraPic; its path can be null when the provider has
            // no DATA column.
            mCameraPic = data.getData();
            // Marks the file as the user's, so finalize will not delete it.
            mPicked = true;
            resizeImage(getPicPath(mCameraPic));
        }

        /*
         * Expects image path, returns rotation degree (may be 0)
         */
        private int getRequiredRotationFromExif(String location) {
            int iRequiredRotation = 0;
            int iOrientation = ExifInterface.ORIENTATION_NORMAL;

            try
            {
                // Any failure, such as an unreadable file, leaves the orientation NORMAL, so the
                // result is 0 and no rotation happens.
                ExifInterface exif = new ExifInterface(location);
                iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                logger.debug("Image Orientation: {}", iOrientation);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }

            // Only the three pure rotations are mapped, e.g. ORIENTATION_ROTATE_90 gives 90;
            // mirrored or transposed values fall through to 0.
            switch(iOrientation)
            {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    iRequiredRotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    iRequiredRotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    iRequiredRotation = 270;
                    break;
            }
            return iRequiredRotation;
        }

        private String getPicPath(Uri uri) {
            String picPath = null;
            logger.debug("getPicPath");
            if(uri != null) {
                String[] projection = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
                // No DATA column, a null cursor or an empty result gives null; a null uri skips the query.
                if (cursor != null) {
                    try {
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index >= 0 && cursor.moveToFirst()) {
                            picPath = cursor.getString(column_index);
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading the column
                        // throws.
                        cursor.close();
                    }
                }
                logger.debug("getPicPath: {}", picPath);
            }
            return picPath;
        }

        private void rotateImage(String location, int angle) {
            logger.debug("rotateImage: {}", location);
            // From onResizeSuccess, location is the temp file itself, so the rotated image goes
            // back to the same path.
            RotateTask rotate = new RotateTask(location, getTempPicPath(), angle);
            rotate.setListener(this);
            processFormat(rotate);
            rotate.execute();
        }

        private void resizeImage(String location) {
            logger.debug("resizeImage: {}", location);
            // Reads the original image and writes the smaller copy to the shared temp path; the
            // result arrives in onResizeSuccess or onResizeFail.
            ResizeTask resize = new ResizeTask(location, getTempPicPath());
            resize.setListener(this);

            processFormat(resize);

            //TODO I suppose we could allow width and height? parameters here as well?
            resize.execute();
        }

        private void processFormat(ResizeTask resize) {
            // With no format, JPEG is used and stored in the field; after that the field is
            // non-null, so a later call takes the loop branch and matches "JPEG".
            if(format == null) {
                resize.setFormat(Bitmap.CompressFormat.JPEG);
                format = Bitmap.CompressFormat.JPEG.name();
            } else {
                // Matching is case-insensitive, e.g. "png" selects PNG; a string matching no value
                // leaves setFormat uncalled and the field keeps the unmatched text.
                for(Bitmap.CompressFormat formatOpt : Bitmap.CompressFormat.values()) {
                    if(formatOpt.name().equalsIgnoreCase(format)) {
                        resize.setFormat(formatOpt);
                    }
                }
            }
        }

        /**
         * Same logic as the ResizeTask overload, applied to a RotateTask.
         */
        private void processFormat(RotateTask rotate) {
            if(format == null) {
                rotate.setFormat(Bitmap.CompressFormat.JPEG);
                format = Bitmap.CompressFormat.JPEG.name();
            } else {
                for(Bitmap.CompressFormat formatOpt : Bitmap.CompressFormat.values()) {
                    if(formatOpt.name().equalsIgnoreCase(format)) {
                        rotate.setFormat(formatOpt);
                    }
                }
            }
        }

        @Override
        public void onResizeSuccess() {
            logger.debug("onResizeSuccess");
            // Orientation is read from the original file, using the temp file only when the
            // original's path cannot be resolved.
            String path = getPicPath(mCameraPic);
            if(path == null) {
                path = getTempPicPath();
            }
            int iRotation = getRequiredRotationFromExif(path);
            // Any non-zero angle rotates the temp file; 0 goes straight to encoding.
            if(iRotation != 0) {
                logger.debug("onResizeSuccess: requires rotation");
                rotateImage(getTempPicPath(), iRotation);
            } else {
                ToBase64Task task = new ToBase64Task(new File(getTempPicPath()));
                task.setListener(this);
                task.execute();
            }
        }

        @Override
        public void onResizeFail() {
            logger.debug("onResizeFail");
            // Each failure handler sends a null-data callback with its own message, shows a toast
            // and ends the activity.
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem resizing photo");
   			//TODO add as strings
            Toast t = Toast.makeText(this, "Couldn't resize photo", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        @Override
        public void onRotateSuccess() {
            logger.debug("onRotateSuccess");
            // Encodes the rotated temp file, the same file the no-rotation branch of
            // onResizeSuccess encodes.
            ToBase64Task task = new ToBase64Task(new File(getTempPicPath()));
            task.setListener(this);
            task.execute();
        }

        @Override
        public void onRotateFail() {
            logger.debug("onRotateFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem rotating photo");
            //TODO add as strings
            Toast t = Toast.makeText(this, "Couldn't rotate photo", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        @Override
        public void onEncodeSuccess(String result) {
            logger.debug("onEncodeSuccess");
            // The Base64 string is kept only for the result map; the upload below sends the temp
            // file, not this string.
            encodedImage = result;
            Toast t = Toast.makeText(this, "Photo encoded!", Toast.LENGTH_SHORT);
            t.show();
            UploadTask task = new UploadTask(new File(getTempPicPath()),
                    new Config().getPropertyString(Config.Property.PhotoUploadUrl), group);
            task.setListener(this);
            task.execute();
        }

        @Override
        public void onEncodeFail() {
            logger.debug("onEncodeFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem encoding image");
//            TODO add as string
            Toast t = Toast.makeText(this, "Error encoding image!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        private String getTempPicPath() {
            logger.debug("getTempPicPath");
            // A fixed name, so a second upload overwrites the first's file, and the .jpg name is
            // kept even when the chosen format is not JPEG.
            return getCacheDir().getAbsolutePath() + PIC_LOCATION;
        }

        @Override
        public void onUploadSuccess(String resultUrl) {
            logger.debug("onUploadSuccess");
            // The result map holds the Base64 data, the format used and the URL returned by the
            // upload, serialized to JSON with Gson_Parser.
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("imageData", encodedImage);
            resultMap.put("format", format);
            resultMap.put("url", resultUrl);
            ZBi.getInstance().sendClientCallback(callbackId, ZBi.Gson_Parser.toJson(resultMap), "Problem uploading image");
            Toast t = Toast.makeText(this, "Photo uploaded!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        @Override
        public void onUploadFail() {
            logger.debug("onUploadFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem uploading image");
            Toast t = Toast.makeText(this, "Error uploading image!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }
    }
}
