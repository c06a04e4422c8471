/*
 * Lets the web side pick a photo and receive it as Base64. execute checks for a requestId and
 * starts ChooserActivity, passing the id and an optional format through Intent extras. The
 * activity lets the user take a photo or pick one from the gallery. The chosen image then runs
 * through a chain of background tasks: resize, then rotation if the source's EXIF orientation
 * needs it, then Base64 encoding. Every step reads or writes one temp file in the cache directory.
 * Success replies with JSON holding imageData and format; a cancel or failure at any step replies
 * with null data and a message, then finishes the activity.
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

import com.renravel.zbim.zbicommon.ZBi;
import com.renravel.zbim.zbicommon.commands.tasks.ResizeTask;
import com.renravel.zbim.zbicommon.commands.tasks.RotateTask;
import com.renravel.zbim.zbicommon.commands.tasks.ToBase64Task;
import com.renravel.zbim.zbicommon.utilities.ResourceUtility;
import com.renravel.zbim.zbicommon.webplayer.command.MissingArgumentException;
import com.renravel.zbim.zbicommon.webplayer.command.interfaces.Executable;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ChoosePhoto is the Webapps command used to select a photo and return it Base64-encoded.
 */
public class ChoosePhoto implements Executable {

    private static final Logger logger = LoggerFactory.getLogger(ChoosePhoto.class);

    public ChoosePhoto() {
    }

    /**
     * The format is passed as its toString form, and is left out when absent, in which case
     * ChooserActivity falls back to JPEG. FLAG_ACTIVITY_NEW_TASK is added because the given
     * Context may not be an Activity, and Android needs that flag to start an activity from a
     * non-Activity context.
     */
    @Override public void execute(Map<String, Object> args, Context context)
            throws MissingArgumentException {
        String callbackId = (String) args.get("requestId");
        logger.debug("Received callback 'requestId': {}", callbackId);
        if (callbackId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }
        Intent intent = new Intent(context, ChooserActivity.class);
        intent.putExtra(ChooserActivity.EXTRA_REQUEST_ID, callbackId);
        Object formatObj = args.get("format");
        if(formatObj != null){
            intent.putExtra(ChooserActivity.EXTRA_FORMAT, formatObj.toString());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Each listener callback starts the next step of the chain, or ends it with a callback and
     * finish(). The three flags below survive recreation through onSaveInstanceState and onCreate.
     */
    public static class ChooserActivity extends Activity
            implements ResizeTask.ResizeListener, ToBase64Task.EncodeListener, RotateTask.RotateListener {

        private static final String TAG = "ChooserActivity";

        /**
         * Appended directly to the cache directory path, hence the leading slash.
         */
        private static final String PIC_LOCATION = "/temp.jpg";
        /**
         * Used only as the MediaStore TITLE of the row the camera writes into, not as a file path.
         */
        private static final String CAMERA_PIC_LOCATION = "temp.jpg";

        /**
         * Indexes into the photoChooserChoices array resource, so their values must follow the
         * order of the items in that array.
         */
        private static final int DIALOG_TAKE_PHOTO = 0;
        private static final int DIALOG_CHOOSE_EXISTING = 1;

        /**
         * Distinguishes the two startActivityForResult calls when their results come back in
         * onActivityResult.
         */
        private static final int REQUEST_SELECT_PICTURE = 0x01;
        private static final int REQUEST_CAMERA = 0x02;

        /**
         * Prefixed with the class name so these keys cannot clash with other extras on the Intent.
         */
        public static final String EXTRA_REQUEST_ID = ChooserActivity.class.getName() +
                ".intentExtraRequestId";

        public static final String EXTRA_FORMAT = ChooserActivity.class.getName() +
                ".intentExtraFormat";

        /**
         * Uri for the picture taken with a camera
         */
        private Uri mCameraPic;
        /**
         * True when mCameraPic holds a picture the user picked from the gallery
         */
        private boolean mPickedExisting;
        /**
         * True once a camera or gallery activity has been started for a result
         */
        private boolean mAwaitingResult;

        /**
         * Bundle keys used by onSaveInstanceState and onCreate to carry the three state fields
         * across recreation.
         */
        private static final String STATE_CAMERA_PIC = "cameraPic";
        private static final String STATE_PICKED_EXISTING = "pickedExisting";
        private static final String STATE_AWAITING_RESULT = "awaitingResult";
        /**
         * Callback ID returned from WebPlayer
         */
        private String callbackId;
        /**
         * The target image format
         */
        private String format;

        /**
         * callbackId and format are reread from the Intent on every creation. When the activity is
         * recreated while a camera or gallery activity is still pending, it returns early instead
         * of prompting again, so the pending result is handled by onActivityResult.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            callbackId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
            format = getIntent().getStringExtra(EXTRA_FORMAT);
            if (savedInstanceState != null) {
                mCameraPic = savedInstanceState.getParcelable(STATE_CAMERA_PIC);
                mPickedExisting = savedInstanceState.getBoolean(STATE_PICKED_EXISTING);
                mAwaitingResult = savedInstanceState.getBoolean(STATE_AWAITING_RESULT);
                if (mAwaitingResult) {
                    return;
                }
            }
            // Opening and then releasing the camera probes for a usable camera. Camera.open throws
            // a RuntimeException when it cannot connect, and returns null when there is no
            // back-facing camera, which makes release throw a NullPointerException. Either way the
            // catch below sends the user straight to the gallery.
            try {
                Camera camera = Camera.open();
                camera.release();
                //Deal with Kindle Issue
                if(!isKindleFire()){
                    choosePhotoSource();
                }else{
                    chooseExisting();
                }
            } catch (RuntimeException e) {
                chooseExisting();
            }
        }

        /**
         * Requires an exact, case-sensitive match of both the manufacturer string and the model
         * string.
         */
        private boolean isKindleFire(){
            return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire");
        }

        /**
         * Saves the three fields that onCreate restores, so a recreated activity still knows the
         * camera Uri, where it came from, and whether a result is pending.
         */
        @Override
        protected void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putParcelable(STATE_CAMERA_PIC, mCameraPic);
            outState.putBoolean(STATE_PICKED_EXISTING, mPickedExisting);
            outState.putBoolean(STATE_AWAITING_RESULT, mAwaitingResult);
        }

        /**
         * Deletes the file behind mCameraPic only when it came from the camera (mPickedExisting is
         * false) and still exists. A picture picked from the gallery is left on disk.
         */
        @Override
        public void finalize(){
            logger.debug("ChoosePhoto got finalized!");
            File tmpCameraPhoto = new File(getPicPath(mCameraPic));
            if( !mPickedExisting && tmpCameraPhoto.exists() ) {
               tmpCameraPhoto.delete();
            }
        }

        /**
         * Provides the user with a set of options to choose a photo source
         */
        public void choosePhotoSource() {
            logger.debug("choosePhotoSource");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose photo");
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                    finish();
                }
            });
            // Item labels come from an array resource, and the clicked index is mapped onto the
            // DIALOG_ constants. For example, index 1 calls chooseExisting; any other index only
            // dismisses the dialog.
            builder.setItems(ResourceUtility.getArrayByName(this,"com_renravel_zbi_photoChooserChoices"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            switch( item ) {
                                case DIALOG_TAKE_PHOTO:
                                    takePhoto();
                                    break;
                                case DIALOG_CHOOSE_EXISTING:
                                    chooseExisting();
                                    break;
                                default:
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                    finish();
                }
            });
            builder.show();
        }

        /**
         * Launches the camera activity to take a photo
         */
        private void takePhoto() {
            logger.debug("takePhoto");
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, CAMERA_PIC_LOCATION);
            // try to access external storage (sdcard)
            try{
                mCameraPic = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (UnsupportedOperationException ex){
                //Something wrong with sdcard -- try internal storage
                logger.debug("Unable to use SDCard; trying internal storage");
                try{
                    mCameraPic = getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
                } catch (UnsupportedOperationException ex2){
                    logger.debug("Unable to use internal storage.");
                    Toast.makeText(this,
                            ResourceUtility.getStringByName(getApplicationContext(),"com_renravel_zbi_sdcard_access_error"),
                            Toast.LENGTH_SHORT).show();
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Problem taking photo");
                    finish();
                    return;
                }
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPic);
            // Set before launching, so that if the activity is recreated while the camera is open,
            // onCreate does not show the dialog a second time.
            mAwaitingResult = true;
            startActivityForResult(Intent.createChooser(intent, "Upload a thing"), REQUEST_CAMERA);
        }

        /** 
         * Launches the gallery activity to choose an existing photo
         */

        private void chooseExisting() {
            logger.debug("chooseExisting");
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            mAwaitingResult = true;
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);
        }

        /**
         * Handle the response of gallery or camera intents
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            logger.debug("onActivityResult: {}", requestCode);
            mAwaitingResult = false;
            switch (requestCode) {
                case REQUEST_SELECT_PICTURE:
                    // if the result is capturing Image from Gallery
                    if (resultCode == RESULT_OK) {
                        logger.debug("onActivityResult: REQUEST_SELECT_PICTURE");
                        handlePictureSelected (data);
                    } else {
                        ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                        finish();
                    }
                    break;
                case REQUEST_CAMERA:
                    //resize the taken picture
                    logger.debug("onActivityResult: REQUEST_CAMERA");
                    if (resultCode != RESULT_OK) {
                        getContentResolver().delete(mCameraPic, null, null);
                        ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                        finish();
                        break;
                    }
                    // A successful capture is resized from the file the camera wrote.
                    resizeImage(getPicPath(mCameraPic));
                    break;
                default:
                    break;
            }
        }

        /**
         * Reuses mCameraPic for the picked Uri, so that onResizeSuccess reads EXIF from this
         * source. Setting mPickedExisting keeps finalize from deleting the user's own picture.
         */
        private void handlePictureSelected ( Intent data ) {
            // reset image
            logger.debug("handlePictureSelected");
            mCameraPic = data.getData();
            mPickedExisting = true;
            resizeImage(getPicPath(mCameraPic));
        }

        /**
         * Maps the EXIF orientation tag to an angle for RotateTask. For example,
         * ORIENTATION_ROTATE_270 gives 270. ORIENTATION_NORMAL, any other tag value (such as the
         * flipped orientations), or a failure to read the file gives 0, which means no rotation.
         */
        private int getRequiredRotationFromExif(String location) {
            int iOrientation = 0, iRequiredRotation = 0;

            try {
                iOrientation = new ExifInterface(location).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                logger.debug("Image Orientation: {}", iOrientation);
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch (iOrientation) {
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

        /**
         * Gets the path of a given picture Uri to decode
         */
        private String getPicPath( Uri _uri ) {
            logger.debug("getPicPath");
            String picPath;
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = this.getContentResolver().query(_uri, projection, null, null, null);
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                picPath = cursor.getString(column_index);
            } catch ( RuntimeException npe) {
                if ( _uri.getScheme().equals("file") ) {
                    picPath = _uri.getPath();
                } else {
                    picPath = "";
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return picPath;
        }

        /**
         * Execute a background task to rotate an image
         */
        private void rotateImage( String location, int angle ) {
            logger.debug("rotateImage: {}", location);
            RotateTask rotate = new RotateTask(location, getTempPicPath(), angle);
            rotate.setListener (this);
            processFormat(rotate);
            rotate.execute();
        }

        /**
         * Execute a background task to resize an image
         */
        private void resizeImage( String location ) {
            logger.debug("resizeImage: {}", location);
            ResizeTask resize = new ResizeTask(location, getTempPicPath());
            resize.setListener(this);
            processFormat(resize);
            resize.execute();
        }

        /**
         * Matches the requested name against the CompressFormat constants, ignoring case. For
         * example, "png" selects PNG, and null selects JPEG. A name that matches no constant sets
         * nothing on the task.
         */
        private void processFormat(ResizeTask resize) {
            if (format==null){
                resize.setFormat(Bitmap.CompressFormat.JPEG);
            }else{
                Bitmap.CompressFormat[] formats = Bitmap.CompressFormat.values();
                for (Bitmap.CompressFormat formatOpt: formats){
                    if (formatOpt.name().equalsIgnoreCase(format)){
                        resize.setFormat(formatOpt);
                    }
                }
            }
        }

        /**
         * Same matching as the ResizeTask version, but when no format was requested it also stores
         * "JPEG" in the format field, so later steps see JPEG as chosen.
         */
        private void processFormat(RotateTask rotate) {
            if (format==null){
                rotate.setFormat(Bitmap.CompressFormat.JPEG);
                format =  Bitmap.CompressFormat.JPEG.name();
            }else{
                Bitmap.CompressFormat[] formats = Bitmap.CompressFormat.values();
                for (Bitmap.CompressFormat formatOpt: formats){
                    if (formatOpt.name().equalsIgnoreCase(format)){
                        rotate.setFormat(formatOpt);
                    }
                }
            }
        }

        /**
         * Resizing Success sequence:
         *
         * A resized image has been saved. Rotate it if its EXIF orientation requires it,
         * otherwise encode the resized Bitmap.
         */
        @Override
        public void onResizeSuccess() {
            logger.debug("onResizeSuccess");
            String path = getPicPath(mCameraPic);
            if(path == null){
                path = getTempPicPath();
            }
            int iRotation = getRequiredRotationFromExif(path);
            if (iRotation != 0) {
                logger.debug("onResizeSuccess: requires rotation");
                rotateImage(getTempPicPath(), iRotation);
            } else {
                ToBase64Task task = new ToBase64Task(new File(getTempPicPath()));
                task.setListener(this);
                task.execute();
            }
        }

        /**
         * Resizing Fail sequence:
         *
         * There was an error in resizing and saving a the Bitmap. Alert the WebPlayer and end
         * the activity.
         */
        @Override
        public void onResizeFail() {
            logger.debug("onResizeFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem resizing photo");
            Toast t = Toast.makeText(this, "Couldn't resize photo", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        /**
         *  Rotating Success sequence:
         *
         * A rotated image has been saved. Encode the rotated Bitmap.
         */
        @Override
        public void onRotateSuccess() {
            logger.debug("onRotateSuccess");
            ToBase64Task task = new ToBase64Task(new File(getTempPicPath()));
            task.setListener (this);
            task.execute();
        }

        /**
         *  Rotating Fail sequence:
         *
         * There was an error in rotating and saving a Bitmap. Alert the WebPlayer and end the
         * activity.
         */
        @Override
        public void onRotateFail() {
            logger.debug("onRotateFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem rotating photo");
            Toast t = Toast.makeText(this, "Couldn't rotate photo", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        /**
         * Encoding Success sequence:
         *
         * The Bitmap has been encoded to a Base64 string so that it can be sent to the WebPlayer.
         */
        @Override
        public void onEncodeSuccess(String result) {
            logger.debug("onEncodeSuccess");
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("imageData", result);
            resultMap.put("format", getResultFormat());
            ZBi.getInstance().sendClientCallback(callbackId, ZBi.Gson_Parser.toJson(resultMap), "Problem encoding image");
            Toast t = Toast.makeText(this, "Photo encoded!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }
        /**
         * Encoding Fail sequence:
         *
         * There was an error encoding a Bitmap to a Base64 string. Alert the WebPlayer and end the
         * activity.
         */
        @Override
        public void onEncodeFail() {
            logger.debug("onEncodeFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem encoding image");
            Toast t = Toast.makeText(this, "Error encoding image!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }
        /**
         * Reports a lowercase extension for the requested format. For example, null or "JPEG"
         * gives "jpg", "Png" gives "png", and a name that matches no CompressFormat constant also
         * gives "jpg".
         */
        private String getResultFormat() {
            String result = "jpg";
            if (format != null && !format.equalsIgnoreCase(Bitmap.CompressFormat.JPEG.name())) {
                for (Bitmap.CompressFormat formatOpt: Bitmap.CompressFormat.values()) {
                    if (formatOpt.name().equalsIgnoreCase(format)) {
                        result = formatOpt.name().toLowerCase(Locale.US);
                    }
                }
            }
            return result;
        }
        /**
         * Gets an absolute path for the temporary file used during photo processing.
         */
        private String getTempPicPath(){
            return getCacheDir().getAbsolutePath() + PIC_LOCATION;
        }
    }
}
