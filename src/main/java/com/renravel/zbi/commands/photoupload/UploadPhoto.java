/*
 * Lets a client request a photo from the camera or the gallery, then resizes it, rotates it
 * upright from its EXIF orientation, base64-encodes it, uploads it to the configured URL and
 * returns the result. execute only checks the group and the network, then starts UploadActivity
 * with the request id, group and optional format as extras. The activity chains asynchronous tasks
 * through its listener callbacks: picker or camera result, resize, optional rotate, encode,
 * upload. Each step's success starts the next, and each failure or cancel sends a callback and
 * finishes. The steps share one temp file in the cache directory, and the source Uri and flags
 * survive recreation through saved state.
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

import com.renravel.zbi.Config;
import com.renravel.zbi.ZBi;
import com.renravel.zbi.commands.errors.GenericError;
import com.renravel.zbi.commands.tasks.ResizeTask;
import com.renravel.zbi.commands.tasks.RotateTask;
import com.renravel.zbi.commands.tasks.ToBase64Task;
import com.renravel.zbi.commands.tasks.UploadTask;
import com.renravel.zbi.utilities.NetworkUtility;
import com.renravel.zbi.utilities.ResourceUtility;
import com.renravel.zbi.webplayer.command.MissingArgumentException;
import com.renravel.zbi.webplayer.command.interfaces.Executable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadPhoto implements Executable {

	private static final String TAG = UploadPhoto.class.getSimpleName();
	
	@Override
	public void execute(Map<String, Object> params, Context context)
			throws MissingArgumentException {
		String requestId = (String) params.get("requestId");
		Log.d(TAG, "Recieved callback 'requestId': "
				+ requestId);
		if(requestId == null) {
			throw new MissingArgumentException("You must specify param: requestId");
		}
		
		String group = (String) params.get("group");
		
		// An empty group is rejected like a missing one, e.g. "" gives IncorrectParams.
		if(group == null || group.length() < 1) {
			ZBi.getInstance().sendClientErrorCallback(requestId,
						GenericError.IncorrectParams);
		} else if(!NetworkUtility.isNetworkConnectionAvailable()) {
			Log.w(TAG, "Network not available");
			ZBi.getInstance().sendClientErrorCallback(requestId,
					GenericError.NetworkNotAvailable);			
		} else {
			Intent intent = new Intent(context, UploadActivity.class);
			intent.putExtra(UploadActivity.EXTRA_REQUEST_ID, requestId);
			Object formatObj = params.get("format");
			
			// Format is passed only when given; the activity then treats a null format as JPEG.
			if(formatObj != null) {
				String format = (String ) formatObj;
				intent.putExtra(UploadActivity.EXTRA_FORMAT, format);
			}
			intent.putExtra(UploadActivity.EXTRA_GROUP, group);
			// Needed because the passed Context need not be an Activity, and starting an activity
			// from a non-Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Activity which lets the user take or pick a photo, then resizes, rotates,
	 * encodes and uploads it, reporting the result to the client.
	 */
	public static class UploadActivity extends Activity implements ResizeTask.ResizeListener, UploadTask.UploadListener, ToBase64Task.EncodeListener, RotateTask.RotateListener {
		
		public static final String EXTRA_REQUEST_ID = UploadActivity.class.getName() + ".intentExtraRequestId";
		public static final String EXTRA_GROUP = UploadActivity.class.getName() + ".intentExtraGroup";
		/**
		 * This key is built from ChoosePhoto.ChooserActivity's name; execute and onCreate both go
		 * through this constant, so they use the same string.
		 */
		public static final String EXTRA_FORMAT = ChoosePhoto.ChooserActivity.class.getName() + ".intentExtraFormat";
		private static final String TAG = "UploadActivity";
		/**
		 * Used as the title of the MediaStore row inserted for a camera shot, not as a file path.
		 */
		private static final String CAMERA_PIC_LOCATION = "tempUploadCameraPhoto.jpg";
		/**
		 * Appended to the cache directory path by getTempPicPath, hence the leading slash.
		 */
		private static final String PIC_LOCATION = "/tempUploadPhoto.jpg";
		/**
		 * Bundle keys under which onSaveInstanceState stores the source Uri and both flags for
		 * onCreate to restore.
		 */
		private static final String STATE_CAMERA_PIC = "cameraPic";
		private static final String STATE_PICKED = "picked";
		private static final String STATE_AWAITING_RESULT = "awaitingResult";

		private static final int DIALOG_TAKE_PHOTO = 0;
		private static final int DIALOG_CHOOSE_EXISTING = 1;
		
		/**
		 * Request codes that let onActivityResult tell gallery results from camera results.
		 */
		private static final int REQUEST_SELECT_PICTURE = 1;
		private static final int REQUEST_CAMERA= 2;

		/**
		 * Request id read from the intent extra; the activity addresses its client callbacks to
		 * it.
		 */
		private String callbackId;
	    
	    /**
	     * Requested output format name; processFormat sets it to "JPEG" when absent, and
	     * onUploadSuccess reports it.
	     */
	    private String format;
	    
	    private String group;
	    
	    /**
	     * Base64 result of ToBase64Task, kept until the upload finishes so it can be returned
	     * along with the URL.
	     */
	    private String encodedImage;
	    /**
	     * Source image Uri: the MediaStore row inserted for a camera shot, or the Uri returned by
	     * the gallery picker.
	     */
	    private Uri mCameraPic;
	    // set when mCameraPic is the user's own photo from the gallery, which is never deleted
	    private boolean mPicked;
	    // set while a camera or picker activity started from here has not yet returned
	    private boolean mAwaitingResult;
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	        
	        callbackId = getIntent().getStringExtra(UploadActivity.EXTRA_REQUEST_ID);
	        group = getIntent().getStringExtra(UploadActivity.EXTRA_GROUP);
	        format = getIntent().getStringExtra(UploadActivity.EXTRA_FORMAT);
	        
	        if (savedInstanceState != null) {
	            mCameraPic = savedInstanceState.getParcelable(STATE_CAMERA_PIC);
	            mPicked = savedInstanceState.getBoolean(STATE_PICKED);
	            mAwaitingResult = savedInstanceState.getBoolean(STATE_AWAITING_RESULT);
	            // After recreation while the camera or picker is still open, the source choice is
	            // not shown again; the pending result arrives in onActivityResult.
	            if (mAwaitingResult) {
	                return;
	            }
	        }
	        
	        // Opening and at once releasing the camera probes for one and leaves it free for the
	        // capture app; if open throws a RuntimeException, only the gallery picker is offered.
	        try {
	            Camera cameraDevice = Camera.open();
	            cameraDevice.release();
		        // Devices matched by isKindleFire also go straight to the gallery picker.
		        if(!isKindleFire()) {
		        	choosePhotoSource();
		        } else {
		        	chooseExisting();
		        }
	          
	        } catch(RuntimeException e) {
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
	    	// Compares exact manufacturer and model strings, so other models by the same maker
	    	// return false.
	    	return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire");
	    }
	    
	    @Override
	    public void finalize() {
	    	Log.d(TAG, "ChoosePhoto got finalized!");
	    	if (mPicked)
	    		return;
	    	// Resolves the camera Uri to a file path through MediaStore and deletes the file there
	    	// if it exists.
	    	File tmpCameraPhoto = new File(getPicPath(mCameraPic));
			if(tmpCameraPhoto.exists())
				tmpCameraPhoto.delete();
	    }

	    public void choosePhotoSource() {
	    	Log.d(TAG, "choosePhotoSource");
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle("Choose photo");
	        builder.setCancelable(true);
	        // Canceling the dialog reports the same "Selection canceled" callback as the Cancel
	        // button and closes the activity.
	        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                ZBi.getInstance().sendClientCallback(callbackId,
	                        null, "Selection canceled");
	                finish();
	            }
	        });

	        // The choices come from a string array resource; position 0 must be the camera option
	        // and position 1 the gallery option, as the switch expects, and other positions do
	        // nothing.
	        builder.setItems(ResourceUtility.getArrayByName(this,
	                "com_renravel_zbi_photoChooserChoices"),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which) {
	                        case 0:
	                        	takePhoto();
	                            break;
	                        case 1:
	                            chooseExisting();
	                            break;
	                        }
	                    }
	                });

	        builder.setNegativeButton("Cancel",
	                new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        dialog.dismiss();
	                        ZBi.getInstance().sendClientCallback(callbackId,
	                                null, "Selection canceled");
	                        finish();
	                    }
	                });

	        builder.show();
	    }
	    
	    private void takePhoto() {
	    	Log.d(TAG, "takePhoto");

	        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Inserting a MediaStore row yields a content Uri for the capture app to write into
            // through EXTRA_OUTPUT; keeping it in mCameraPic lets the result handler and saved
            // state find the photo.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, CAMERA_PIC_LOCATION);
            mCameraPic = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraPic);
            // Set before starting, so a recreation while the capture app is open does not show the
            // source dialog again.
            mAwaitingResult = true;
            startActivityForResult(
                    Intent.createChooser(intent, "Upload a thing"),
                    REQUEST_CAMERA);
	    }
	    
	    private void chooseExisting() {
	    	Log.d(TAG, "chooseExisting");
	        Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            mAwaitingResult = true;
            startActivityForResult(
                    Intent.createChooser(intent, "Select Picture"),
                    REQUEST_SELECT_PICTURE);
	    }
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	Log.d(TAG, "onActivityResult: " + requestCode);
	    	// Cleared first, whatever the result, because the external activity has returned.
	    	mAwaitingResult = false;

	        switch (requestCode) {
	            case REQUEST_SELECT_PICTURE:
	                if (resultCode == Activity.RESULT_OK) {
	                	Log.d(TAG, "onActivityResult: REQUEST_SELECT_PICTURE");
	                    handlePictureSelected(data);
	                } else {
	                	ZBi.getInstance().sendClientCallback(callbackId,
	                	                            null, "Selection canceled");
	                	finish();
	                }
	                break;
	            case REQUEST_CAMERA:
	            {
	            	Log.d(TAG, "onActivityResult: REQUEST_CAMERA");
	            	// On cancel or failure the MediaStore row inserted by takePhoto is deleted so
	            	// no empty entry is left, then the client gets the canceled callback.
	            	if (resultCode != Activity.RESULT_OK) {
	            		if (mCameraPic != null) {
	            			getContentResolver().delete(mCameraPic, null, null);
	            			mCameraPic = null;
	            		}
	            		ZBi.getInstance().sendClientCallback(callbackId,
	            		                            null, "Selection canceled");
	            		finish();
	            		break;
	            	}
	            	// The source path comes from querying the inserted Uri; the resized copy goes
	            	// to the temp file.
	            	resizeImage(getPicPath(mCameraPic));
	            }
	        }
	    }
	    
	    private void handlePictureSelected(Intent data) {
	    	Log.d(TAG, "handlePictureSelected");
	    	
	    	// The picker's Uri replaces mCameraPic, so later path lookups and the EXIF read use
	    	// the chosen image.
	    	mCameraPic = data.getData();
	    	mPicked = true;

	    	resizeImage(getPicPath(mCameraPic));

	    }
	    
	    /**
	     * Maps the EXIF orientation tag to an angle for RotateTask, e.g. ORIENTATION_ROTATE_180
	     * gives 180. A missing tag reads as ORIENTATION_NORMAL, and mirrored orientations fall
	     * through the switch; both give 0, meaning no rotation.
	     */
	    private int getRequiredRotationFromExif(String location) {
	    	int iRequiredRotation = 0, iOrientation = 0;

			try {
				ExifInterface exif;
				exif = new ExifInterface(location);
				iOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				Log.d(TAG, "Image Orientation: " + iOrientation);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			switch (iOrientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				iRequiredRotation = 0;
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
		/**
		 * Resolves a content Uri to a filesystem path through the MediaStore DATA column. Returns
		 * null for a null Uri, a failed query, a missing column or an empty result, and closes any
		 * cursor it obtained.
		 */
		private String getPicPath(Uri uri) {
			 String picPath = null;
			 Log.d(TAG, "getPicPath");
	         if (uri != null) {
	             String[] projection = { MediaStore.Images.Media.DATA };
	             Cursor cursor = getContentResolver().query(uri, projection, null,
	                     null, null);
	             if (cursor != null) {
	                 try {
	                     int column_index = cursor
	                             .getColumnIndex(MediaStore.Images.Media.DATA);
	                     if (column_index >= 0 && cursor.moveToFirst()) {
	                         picPath = cursor.getString(column_index);
	                     }
	                 } finally {
	                     cursor.close();
	                 }
	             }
	             Log.d(TAG, "getPicPath: " + picPath);
	         }
	         
	         return picPath;
		}

		/**
		 * Called with the temp path as source, so RotateTask reads and writes the same temp file.
		 */
		private void rotateImage(String location, int angle) {
	    	Log.d(TAG, "rotateImage: " + location);
	    	RotateTask rotate = new RotateTask(location, getTempPicPath(), angle);
	    	rotate.setListener(this);
	    	processFormat(rotate);
	    	rotate.execute();
	    }

	    private void resizeImage(String location) {
	    	Log.d(TAG, "resizeImage: " + location);
	    	// Reads the original image and writes the resized copy to the temp file, which every
	    	// later step reads.
	    	ResizeTask resize = new ResizeTask(location, getTempPicPath());
	    	resize.setListener(this);
	    	processFormat(resize);
	    	resize.execute();
	    }

	    /**
	     * With no format requested, JPEG is used and also stored in format so the result reports
	     * "JPEG". Otherwise the name is matched case-insensitively against CompressFormat names,
	     * e.g. "png" selects PNG; an unmatched name leaves the task's format unset while format
	     * keeps the client's string.
	     */
	    private void processFormat(ResizeTask resize) {
	    	if(format == null) {
	    		resize.setFormat(Bitmap.CompressFormat.JPEG);
	    		format = Bitmap.CompressFormat.JPEG.name();
	    	} else {
	    		for(Bitmap.CompressFormat formatOpt : Bitmap.CompressFormat.values()) {
	    			if(formatOpt.name().equalsIgnoreCase(format)) {
	    				resize.setFormat(formatOpt);
	    			}
	    		}
	    	}
	    }
	    /**
	     * Same format rule as the ResizeTask overload, applied to the rotate step.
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
	    	Log.d(TAG, "onResizeSuccess");

	    	// EXIF orientation is read from the original image, falling back to the temp file when
	    	// the Uri gives no path.
	    	String path = getPicPath(mCameraPic);
	    	
	    	if(path == null) {
	    		path = getTempPicPath();
	    	}
	    	
	    	int iRotation = getRequiredRotationFromExif(path);
	    	
	    	
	    	// A nonzero angle, e.g. 90 from ORIENTATION_ROTATE_90, adds a rotate step before
	    	// encoding; otherwise the resized temp file is encoded directly.
	    	if(iRotation != 0) {
	    		
		    	Log.d(TAG, "onResizeSuccess: requires rotation");
		    	rotateImage(getTempPicPath(),iRotation);
	    	} else {
	    		ToBase64Task task = new ToBase64Task(new File(getTempPicPath()));
	        	task.setListener(this);
	    		task.execute();
	    	}
	    	
	    }

		@Override
		public void onResizeFail() {
	    	Log.d(TAG, "onResizeFail");
	    	// Each failure handler reports a message through the regular callback, shows a toast
	    	// and closes the activity, ending the chain.
	    	ZBi.getInstance().sendClientCallback(callbackId,
	                null, "Problem resizing photo");
	        
	        Toast t = Toast.makeText(this, "Couldn't resize photo", Toast.LENGTH_SHORT);
	        t.show();
	        finish();			
	    }
		
		@Override
		public void onRotateSuccess() {
	    	Log.d(TAG, "onRotateSuccess");

        	// Encodes the rotated temp file; both encode paths read the same temp path.
        	ToBase64Task task = new ToBase64Task(new File(getTempPicPath()));
        	task.setListener(this);
    		task.execute();
		}
		@Override
		public void onRotateFail() {
	    	Log.d(TAG, "onRotateFail");
	    	ZBi.getInstance().sendClientCallback(callbackId,
	                null, "Problem rotating photo");
	        
	        Toast t = Toast.makeText(this, "Couldn't rotate photo", Toast.LENGTH_SHORT);
	        t.show();
	        finish();			
		}
		
		@Override
		public void onEncodeSuccess(String result) {
	    	Log.d(TAG, "onEncodeSuccess");
	    	// Kept for the final result; the upload below sends the temp file itself, not this
	    	// string.
	    	encodedImage = result;
	    	Toast t = Toast.makeText(this, "Photo encoded!", Toast.LENGTH_SHORT);
	        t.show();
	        UploadTask task = new UploadTask(new File(getTempPicPath()), ZBi.getInstance().getConfig().getPropertyString(Config.Property.PhotoUploadUrl), group);
	        task.setListener(this);			
	        task.execute();

		}

		@Override
		public void onEncodeFail() {
	    	Log.d(TAG, "onEncodeFail");
	    	ZBi.getInstance().sendClientCallback(callbackId,
	                null, "Problem encoding image");
	        
	        Toast t = Toast.makeText(this, "Error encoding image!", Toast.LENGTH_SHORT);
	        t.show();
	        finish();
		}
		/**
		 * One fixed file in the app cache; resize, rotate, encode and upload all use this path, so
		 * each run overwrites the previous one.
		 */
		private String getTempPicPath() {
			Log.d(TAG, "getTempPicPath");
			
			return getCacheDir().getAbsolutePath() + PIC_LOCATION;
		}
		
		@Override
		public void onUploadSuccess(String resultUrl) {
	    	Log.d(TAG, "onUploadSuccess");
			// The client receives JSON with the base64 image, the format name and the uploaded
			// URL.
			Map<String,Object> resultMap = new HashMap<String, Object>();
			resultMap.put("imageData", encodedImage);
			resultMap.put("format", format);
			resultMap.put("url", resultUrl);
			ZBi.getInstance().sendClientCallback(callbackId,
					ZBi.Gson_Parser.toJson(resultMap),
						"Problem uploading image");
	        
	        Toast t = Toast.makeText(this, "Photo uploaded!", Toast.LENGTH_SHORT);
	        t.show();
	        finish();
		}

		@Override
		public void onUploadFail() {
	    	Log.d(TAG, "onUploadFail");
	    	ZBi.getInstance().sendClientCallback(callbackId,
	                null, "Problem uploading image");
	        
	        Toast t = Toast.makeText(this, "Error uploading image!", Toast.LENGTH_SHORT);
	        t.show();
	        finish();			
		}
	}
}
