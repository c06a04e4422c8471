/*
 * Lets the web player get a photo from the camera or gallery, resized, turned upright from its
 * EXIF orientation and returned as a Base64 string. execute only hands the request id and an
 * optional format to ChooserActivity, which runs the rest. ChooserActivity asks for a source,
 * starts the camera or picker, then chains ResizeTask, an optional RotateTask and ToBase64Task
 * through listener callbacks, all working on one cache file. Its cancel, failure and success paths
 * send a client callback for the request id and finish the activity. mCameraPic, mPicked and
 * mAwaitingResult are saved across recreation so that a returning result finds the image it asked
 * for.
 */
package com.renravel.zbi.commands.photoupload;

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
import android.util.Log;
import android.widget.Toast;

import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.tasks.ResizeTask;
import com.renravel.zbi.commands.tasks.RotateTask;
import com.renravel.zbi.commands.tasks.ToBase64Task;
import com.renravel.zbi.utilities.ResourceUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ChoosePhoto implements Executable {
    private static final String TAG = ChoosePhoto.class.getSimpleName();

    @Override
    public void execute(Map<String, Object> args, Context context) throws MissingArgumentException {

        final String callbackId = (String) args.get("requestId");
        Log.d(TAG, "Recieved callback 'requestId': " + callbackId);
        if (callbackId == null) {
            throw new MissingArgumentException("You must specify param: requestId");
        }

        Intent intent = new Intent(context, ChooserActivity.class);
        intent.putExtra(ChooserActivity.EXTRA_REQUEST_ID, callbackId);
        // Optional output image format.
        Object formatObj = args.get("format");
        if (formatObj != null) {
            intent.putExtra(ChooserActivity.EXTRA_FORMAT, formatObj.toString());
        }

        // The context may not be an Activity, and starting an activity from a non-Activity context
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static class ChooserActivity extends Activity
            implements ResizeTask.ResizeListener, ToBase64Task.EncodeListener, RotateTask.RotateListener {

        private static final int DIALOG_TAKE_PHOTO = 0;
        private static final int DIALOG_CHOOSE_EXISTING = 1;
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult.
         */
        private static final int REQUEST_SELECT_PICTURE = 1;
        private static final int REQUEST_CAMERA = 2;
        /**
         * Title given to the MediaStore row created for a camera shot.
         */
        private static final String CAMERA_PIC_LOCATION = "temp.jpg";
        /**
         * Appended to the cache dir by getTempPicPath. The resized, rotated and encoded image all
         * pass through this one file, named .jpg whatever the output format.
         */
        private static final String PIC_LOCATION = "/temp.jpg";
        private static final String TAG = "ChooserActivity";

        public static final String EXTRA_REQUEST_ID = ChooserActivity.class.getName() + ".intentExtraRequestId";
        public static final String EXTRA_FORMAT = ChooserActivity.class.getName() + ".intentExtraFormat";
        private String callbackId;
        private String format;
        /**
         * Source image Uri: either a new MediaStore row for a camera shot or the picker's result.
         */
        private Uri mCameraPic;
        // set when mCameraPic is the user's own photo from the gallery, which is never deleted
        private boolean mPicked;
        // set while a camera or picker activity started from here has not yet returned
        private boolean mAwaitingResult;
        /**
         * Bundle keys used by onSaveInstanceState and restored in onCreate.
         */
        private static final String STATE_CAMERA_PIC = "cameraPic";
        private static final String STATE_PICKED = "picked";
        private static final String STATE_AWAITING_RESULT = "awaitingResult";

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            callbackId = getIntent().getStringExtra(EXTRA_REQUEST_ID);
            format = getIntent().getStringExtra(EXTRA_FORMAT);
            // If the activity is recreated while the camera or picker is still open, it returns
            // before showing a new chooser; onActivityResult then continues with the restored
            // mCameraPic.
            if (savedInstanceState != null) {
                mCameraPic = savedInstanceState.getParcelable(STATE_CAMERA_PIC);
                mPicked = savedInstanceState.getBoolean(STATE_PICKED);
                mAwaitingResult = savedInstanceState.getBoolean(STATE_AWAITING_RESULT);
                if (mAwaitingResult) {
                    return;
                }
            }

            try {
                //The following line, while it has no effect,
                // will raise a RuntimeException if the camera can't be opened
                Camera c = Camera.open();
                c.release();

                // Kindle Fire devices go to the gallery even when the camera probe succeeds.
                if (!isKindleFire()) {
                    // the device reports as having a camera
                    choosePhotoSource();
                } else {
                    chooseExisting();
                }
            } catch (RuntimeException e) {
                // the device reports that it does not have a camera.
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

        /**
         * @return true if this device is a Kindle Fire.
         */
        private boolean isKindleFire() {
            return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire");
        }

        /** @inheritDoc */
        @Override
        public void finalize() {
            Log.d(TAG, "ChoosePhoto got finalized!");
            if (mPicked) {
                return;
            }
            File tmpCameraPhoto = new File(getPicPath(mCameraPic));
            if (tmpCameraPhoto.exists()) {
                tmpCameraPhoto.delete();
            }
        }

        /** Choose the source of the photo: camera or existing */
        public void choosePhotoSource() {
            Log.d(TAG, "choosePhotoSource");
            // Cancelling the dialog with back or outside touch, or pressing its Cancel button,
            // both report "Selection canceled" and finish.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Choose photo");
            builder.setCancelable(true);
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                    finish();
                }
            });
            builder.setItems(ResourceUtility.getArrayByName(this, "com_renravel_zbi_photoChooserChoices"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Item order in com_renravel_zbi_photoChooserChoices must match: 0 takes
                            // a photo and 1 picks an existing one. Any other index just closes the
                            // dialog.
                            switch (which) {
                                case 0:
                                    takePhoto();
                                    break;
                                case 1:
                                    chooseExisting();
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
            builder
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                            finish();
                        }
                    });
            builder.show();
        }

        /** Take photo using the camera */
        private void takePhoto() {
            Log.d(TAG, "takePhoto");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // A MediaStore row is inserted first so the camera app has an output Uri to write
            // into. External storage is tried, then internal, and if both refuse, the request is
            // answered and the activity ends.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, CAMERA_PIC_LOCATION);

            try {
                mCameraPic = getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (UnsupportedOperationException e) {
                Log.d(TAG, "Unable to use SDCard; trying internal storage");
                try {
                    mCameraPic = getContentResolver().insert(
                            MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
                } catch (UnsupportedOperationException ee) {
                    Log.d(TAG, "Unable to use internal storage.");
                    Toast.makeText(this, ResourceUtility.getStringByName(getApplicationContext(), "com_renravel_zbi_sdcard_access_error"), Toast.LENGTH_SHORT).show();
                    ZBi.getInstance().sendClientCallback(callbackId, null, "Problem taking photo");
                    finish();
                    return;
                }
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPic);
            // Set before launching so that a recreated activity knows not to open another chooser.
            mAwaitingResult = true;
            startActivityForResult(Intent.createChooser(intent, "Upload a thing"), REQUEST_CAMERA);
        }

        /** Choose exiting photo from gallery */
        private void chooseExisting() {
                Log.d(TAG, "chooseExisting");
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                mAwaitingResult = true;
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);
        }

        /** @inheritDoc */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d(TAG, "onActivityResult: " + requestCode);
            // Cleared first, so that state saved from here on lets onCreate run normally again.
            mAwaitingResult = false;
            switch (requestCode) {
                case REQUEST_SELECT_PICTURE:
                    if (resultCode == Activity.RESULT_OK) {
                        Log.d(TAG, "onActivityResult: REQUEST_SELECT_PICTURE");
                        handlePictureSelected(data);
                    } else {
                        ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                        finish();
                    }
                    break;
                case REQUEST_CAMERA:
                    Log.d(TAG, "onActivityResult: REQUEST_CAMERA");
                    if (resultCode != Activity.RESULT_OK) {
                        // The row inserted in takePhoto is deleted when the camera returns without
                        // a photo, so no empty entry is left behind.
                        if (mCameraPic != null) {
                            getContentResolver().delete(mCameraPic, null, null);
                        }
                        ZBi.getInstance().sendClientCallback(callbackId, null, "Selection canceled");
                        finish();
                        break;
                    }
                    // On camera success, resizing starts from the file path behind the MediaStore
                    // Uri.
                    resizeImage(getPicPath(mCameraPic));
                    break;
            }
        }

        /** Handle the returned picture selecting */
        private void handlePictureSelected(Intent data) {
            Log.d(TAG, "handlePictureSelected");
            // mCameraPic now holds the gallery Uri, and mPicked keeps finalize from deleting the
            // user's photo.
            mCameraPic = data.getData();
            mPicked = true;
            resizeImage(getPicPath(mCameraPic));
        }

        /**
         * Maps ROTATE_90, ROTATE_180 and ROTATE_270 to 90, 180 and 270 degrees for RotateTask.
         * Every other value gives 0, including NORMAL, the flip values and the NORMAL default left
         * when reading throws.
         */
        private int getRequiredRotationFromExif(String location){
            int iOrientation=0;
            try{
                iOrientation = new ExifInterface(location).
                        getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                Log.d(TAG, "Image Orientation: " + iOrientation);
            } catch (Exception e){
                e.printStackTrace();
            }
            int iRequiredRotation=0;

            switch (iOrientation){

                case ExifInterface.ORIENTATION_UNDEFINED:
                {   iRequiredRotation=0; } //do nothing
                break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                {   iRequiredRotation=90; }
                break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                {   iRequiredRotation=180; }
                break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                {   iRequiredRotation=270; }
                break;
            }
            return iRequiredRotation;
        }

        /** Get the actual file path for the selected picture */
        private String getPicPath(Uri uri) {
            Log.d(TAG, "getPicPath");
            String[] projection = {MediaStore.Images.Media.DATA};
            // A null cursor, a missing data column or an empty result surfaces as the exception
            // below. File URIs then fall back to their path, and every other scheme gives "".
            Cursor cursor = getContentResolver().query(uri, projection,
                    null, null, null);
            String picPath;
            try {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                picPath = cursor.getString(column_index);
            } catch (RuntimeException e) {
                if (uri.getScheme().equals("file")) {
                    picPath = uri.getPath();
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
         * Reads from location and writes to the temp path. onResizeSuccess passes the temp path
         * for both, so the rotated image replaces the resized one.
         */
        private void rotateImage(String location, int angle) {
            Log.d(TAG, "rotateImage: " + location);
            RotateTask r = new RotateTask(location, getTempPicPath(), angle);
            r.setListener(this);
            processFormat(r);
            r.execute();
        }

        /** Resize the selected picture */
        private void resizeImage(String location) {
            Log.d(TAG, "resizeImage: " + location);
            ResizeTask r = new ResizeTask(location, getTempPicPath());
            r.setListener(this);
            processFormat(r);
            r.execute();
        }

        /**
         * Matches the requested name against Bitmap.CompressFormat case-insensitively, so "png"
         * selects PNG. A name with no match calls setFormat with nothing, so the task keeps its
         * own format; a null name means JPEG.
         */
        private void processFormat(ResizeTask r) {
            if (format == null) {
                // do the default
                r.setFormat(Bitmap.CompressFormat.JPEG);
            } else {
                // follow what was passed in.
                for (Bitmap.CompressFormat formatOpt : Bitmap.CompressFormat.values()) {
                    if (formatOpt.name().equalsIgnoreCase(format)) {
                        r.setFormat(formatOpt);
                    }
                }
            }
        }

        private void processFormat(RotateTask r) {
            if (format == null) {
                // do the default
                r.setFormat(Bitmap.CompressFormat.JPEG);
                // Unlike the resize overload, this one also records a null format as JPEG.
                this.format = Bitmap.CompressFormat.JPEG.name();
            } else {
                // follow what was passed in.
                for (Bitmap.CompressFormat formatOpt : Bitmap.CompressFormat.values()) {
                    if (formatOpt.name().equalsIgnoreCase(format)) {
                        r.setFormat(formatOpt);
                    }
                }
            }
        }

        /** @inheritDoc */
        @Override
        public void onResizeSuccess() {
            Log.d(TAG, "onResizeSuccess");
            // The angle comes from the EXIF data of the original image the user took or picked,
            // but the rotation is applied to the resized temp file.
            String path =getPicPath(mCameraPic);
            if (path == null) {
                path = getTempPicPath();
            }
            int iRotation =  getRequiredRotationFromExif(path);
            if (iRotation != 0) {
                Log.d(TAG, "onResizeSuccess: requires rotation");
                rotateImage(getTempPicPath(), iRotation);
            }
            else {
                ToBase64Task t = new ToBase64Task(new File(getTempPicPath()));
                t.setListener(this);
                t.execute();
            }
        }

        /** @inheritDoc */
        @Override
        public void onResizeFail() {
            // Resize failure ends the chain, answers the request with an error message and closes
            // the activity.
            Log.d(TAG, "onResizeFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem resizing photo");
            Toast t = Toast.makeText(this, "Couldn't resize photo", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        @Override
        public void onRotateSuccess() {
            Log.d(TAG, "onRotateSuccess");
            // Encodes the rotated temp file, which has overwritten the resized one.
            ToBase64Task t = new ToBase64Task(new File(getTempPicPath()));
            t.setListener(this);
            t.execute();
        }

        @Override
        public void onRotateFail() {
            Log.d(TAG, "onRotateFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem rotating photo");
            Toast t = Toast.makeText(this, "Couldn't rotate photo", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        /** @inheritDoc
         * @param result
         */
        @Override
        public void onEncodeSuccess(String result) {
            Log.d(TAG, "onEncodeSuccess");
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("imageData", result);
            // For example, null or "jpeg" gives "jpg" and "PNG" gives "png"; a name that matched
            // no CompressFormat, such as "gif", is still returned lowercased.
            resultMap.put("format", format == null || format.equalsIgnoreCase("JPEG") ? "jpg" : format.toLowerCase());
            ZBi.getInstance().sendClientCallback(callbackId, ZBi.Gson_Parser.toJson(resultMap),
                    "Problem encoding image");
            Toast t = Toast.makeText(this, "Photo encoded!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        /** @inheritDoc */
        @Override
        public void onEncodeFail() {
            Log.d(TAG, "onEncodeFail");
            ZBi.getInstance().sendClientCallback(callbackId, null, "Problem encoding image");
            Toast t = Toast.makeText(this, "Error encoding image!", Toast.LENGTH_SHORT);
            t.show();
            finish();
        }

        /**
         * The same file in the app's cache dir is used for every request.
         */
        private String getTempPicPath() {
            return getCacheDir().getAbsolutePath() + PIC_LOCATION;
        }
    }
}
