/*
 * Displays a generated altitude picture and lets the user share it through the Facebook share
 * dialog or the system share chooser. onCreate reads the picture file path or content Uri, the
 * altitude and a completion flag from the launching intent. If the picture is not finished, it
 * starts PictureMakerService with the altitude and screen size and shows a blocking spinner.
 * PictureReadyReceiver then waits for the local "image_processing_complete" broadcast, shows the
 * picture, and slides in and enables the share buttons. pictureComplete is kept across recreation,
 * so a finished picture is shown again without restarting the service.
 */
package com.torlenex.android.altimeter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.FacebookDialogBase;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

public class PictureSharingActivity extends Activity {

	
	/**
	 * When non-null, the file path takes precedence over pictureUri in onCreate, decodePicture and
	 * shareOnOthers.
	 */
	private String picturePath = null;
	private SharedPreferences sharedPreferences;
	private Uri pictureUri = null;
	
	/**
	 * Created in onCreate only after a picture source is known. It stays null if onCreate returned
	 * early, which is why onActivityResult checks it.
	 */
	public CallbackManager callbackManager;
	private ProgressDialog processingDialog;
	private ProgressDialog facebookDialog;
	private ProgressDialog othersDialog;
	private PictureReadyReceiver pictureReceiver;
	/**
	 * -1000 is the default used when the intent carries no altitude. It is passed on to the
	 * service unchanged.
	 */
	private double altitude = -1000;
	private boolean facebookInstalled = false;
	/**
	 * Set from the intent, then overridden by saved state, then by the receiver. It decides
	 * whether the share buttons are enabled and whether the service is started.
	 */
	private boolean pictureComplete = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  if (callbackManager != null) {
	    // Forwards activity results to the Facebook SDK, which is how the share callback
	    // registered in shareOnFacebook gets invoked.
	    callbackManager.onActivityResult(requestCode, resultCode, data);
	  }
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		picturePath = intent.getStringExtra("pathToPictureFile");
		pictureUri = intent.getParcelableExtra("pictureUri");

		altitude = intent.getDoubleExtra("altitude", -1000);
		pictureComplete = intent.getBooleanExtra("picture_complete", false);
		processingDialog = new ProgressDialog(PictureSharingActivity.this, android.R.style.Theme_Holo_Light_Dialog);
		processingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		processingDialog.setIndeterminate(true);
		processingDialog.setTitle(getString(R.string.altimeter_and_alt_widget));
		processingDialog.setCancelable(false);
		processingDialog.setMessage(getString(R.string.writing_picture_file));
		// The dialog is not cancelable, so Back presses are counted as an escape hatch. onKey sees
		// both the down and the up event of each press, so i passes 7 on the eighth event, the
		// fourth full press. At that point the dialog is dismissed and the field is nulled.
		// Returning false leaves the normal key handling in place.
		processingDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    int i = 0;
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            i++;
		            if (i > 7) {
		                try {
		                	processingDialog.dismiss();
		                } catch (Exception e) {}
		                processingDialog = null;
		            }
		        }
		        return false;
		    }
		});
		// The receiver keeps its own reference to this dialog. Nulling processingDialog later does
		// not clear the receiver's copy, and the receiver nulling its copy does not clear this
		// field.
		pictureReceiver = new PictureReadyReceiver(this, processingDialog);
		// Registered until destroy, so a picture finished while the screen is paused is not missed
		LocalBroadcastManager.getInstance(this).registerReceiver(pictureReceiver, new IntentFilter("image_processing_complete"));
		
		// Saved state wins over the intent flag, so a recreated screen with a finished picture
		// does not restart the service.
		if (savedInstanceState != null) {
			pictureComplete = savedInstanceState.getBoolean("picture_complete", false);
		}

		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // requestWindowFeature has to run before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_picture_sharing);

		// quickly hide the share buttons if the screenshot is not complete
        if (!pictureComplete) {
        	View buttons = findViewById(R.id.buttons_holder);
        	// A zero-duration animation from 1.0 to 1.0 of its own width, with fill-after, parks
        	// the button holder one full width to the right, off screen. The receiver later
        	// animates it back from 1.0 to 0.0.
        	TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slide.setDuration(0);
            slide.setFillAfter(true);
            buttons.startAnimation(slide);
        }


		/*
		 * Make sure there is a picture file, either as a path or as a Uri.  If there isn't one, stop here.
		 */
		if (picturePath == null && pictureUri == null) {
			// With no picture source, the buttons stay hidden, no service starts and
			// callbackManager stays null.
			return;
		}
		
		
		FacebookSdk.sdkInitialize(getApplicationContext());
	    AppEventsLogger.activateApp(this);
		
	    // Create the Facebook callback manager.  We will need it when we get a result from Facebook.
	    callbackManager = CallbackManager.Factory.create();
		
	    // check to see if the user has Facebook installed.  If not, get rid of the Facebook Button.
	    facebookInstalled = isPackageInstalled("com.facebook.katana");
		// Without the Facebook app, its button is removed and the other button's label changes to
		// a plain share label.
		if (!facebookInstalled) {
			((Button) findViewById(R.id.facebook_share)).setVisibility(View.GONE);
			((Button) findViewById(R.id.other_share)).setText(getString(R.string.share));
		}

	    // Enable the share buttons if the picture is already complete.
	    if (pictureComplete) {
	    	// Buttons are enabled here only for an already finished picture; otherwise the
	    	// receiver enables them after the broadcast.
	    	if (facebookInstalled) {
		    	Button facebook = (Button) findViewById(R.id.facebook_share);
		    	facebook.setEnabled(true);
		    	facebook.setClickable(true);
	    	}
	    	Button share = (Button) findViewById(R.id.other_share);
	    	share.setEnabled(true);
	    	share.setClickable(true);
	    }
	    
		if (!pictureComplete) {
			
			// Start a service to create the picture in the background, while the user waits.
	        Intent service = new Intent(PictureSharingActivity.this, com.torlenex.android.altimeter.PictureMakerService.class);
	        service.putExtra("altitude", altitude);
	        service.putExtra("pathToPictureFile", picturePath);
	        service.putExtra("pictureUri", pictureUri);
	        
	        // The screen size in pixels is passed to the service along with the picture
	        // destination.
	        Display display = getWindowManager().getDefaultDisplay();
	        DisplayMetrics outMetrics = new DisplayMetrics();
	        display.getMetrics(outMetrics);
	        int screenWidth = outMetrics.widthPixels;
	        int screenHeight = outMetrics.heightPixels;
	        service.putExtra("screenWidth", screenWidth);
	        service.putExtra("screenHeight", screenHeight);
	        
	        
			startService(service);
			
			try {
				if (processingDialog != null) {
					// Show failures are swallowed, and the window background is replaced only when
					// the dialog was shown.
					processingDialog.show();
					processingDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
				}
			} catch (Exception e) {}
			
		} else {
			// A finished picture is displayed directly, preferring the file path over the Uri. A
			// failed Uri read leaves the view empty.
			ImageView img = (ImageView) findViewById(R.id.picture_holder);
			if (picturePath != null) {
				Bitmap screenshot = BitmapFactory.decodeFile(picturePath);
				img.setImageBitmap(screenshot);
			} else if (pictureUri != null) {
				ContentResolver cr = getApplicationContext().getContentResolver();
				try (InputStream in = cr.openInputStream(pictureUri)) {
					img.setImageBitmap(BitmapFactory.decodeStream(in));
				} catch (Exception e) {}
			}
		}
				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registration in onCreate.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pictureReceiver);
		
		// Each dialog is dismissed and nulled so no dialog window outlives the activity.
		// Exceptions from an already dismissed dialog are ignored.
		try {
			if (processingDialog != null) {
				processingDialog.dismiss();
			}
		} catch (Exception e) {}
		processingDialog = null;

		try {
			if (facebookDialog != null) {
				facebookDialog.dismiss();
			}
		} catch (Exception e) {}
		facebookDialog = null;

		try {
			if (othersDialog != null) {
				othersDialog.dismiss();
			}
		} catch (Exception e) {}
		othersDialog = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Only pictureComplete is persisted; onCreate reads it back under the same key.
	    savedInstanceState.putBoolean("picture_complete", pictureComplete);
	}
	
	public void shareOnFacebook(View view) {
		
		// This spinner is shown while the Facebook share dialog is prepared. The share callbacks
		// below dismiss it on cancel, error or success.
		facebookDialog = new ProgressDialog(PictureSharingActivity.this, android.R.style.Theme_Holo_Light_Dialog);
		facebookDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		facebookDialog.setIndeterminate(true);
		facebookDialog.setTitle(getString(R.string.app_name));
		facebookDialog.setCancelable(false);
		String facebookText = getString(R.string.contacting_facebook);
		SpannableString sb = new SpannableString(facebookText);
		// The message is enlarged to 1.3 times its size and colored gray over its whole length.
		sb.setSpan(new RelativeSizeSpan(1.3f), 0, sb.length(), 0);  
		sb.setSpan(new ForegroundColorSpan(Color.GRAY), 0, sb.length(), 0);
		facebookDialog.setMessage(sb);
		
		facebookDialog.show();
		facebookDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
		facebookDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    int i = 0;
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            i++;
		            if (i > 7) {
		                try {
		                	facebookDialog.dismiss();
		                } catch (Exception e) {}
		                facebookDialog = null;
		            }
		        }
		        return false;
		    }
		});
		
	    // decodePicture returns null if the picture cannot be read.
	    Bitmap bitmap = decodePicture();
	    
	    SharePhoto.Builder mySharePhoto = new SharePhoto.Builder();
	    mySharePhoto.setBitmap(bitmap);
	    SharePhoto myPhoto = mySharePhoto.build();
	    
	    SharePhotoContent.Builder mySharePhotoContent = new SharePhotoContent.Builder();
	    mySharePhotoContent.addPhoto(myPhoto);
	    SharePhotoContent photoContent = mySharePhotoContent.build();

	    FacebookDialogBase<ShareContent, Sharer.Result> shareDialog = new ShareDialog(this);
	    // The callback is registered only when the share dialog can show this content. Its result
	    // comes back through onActivityResult and callbackManager.
	    if (shareDialog.canShow(photoContent)) {
		    shareDialog.show(photoContent);
		    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
				@Override
				public void onCancel() {
					if (facebookDialog != null) {
				        try {
				        	facebookDialog.dismiss();
				        } catch (Exception e) {}
				        facebookDialog = null;
				    }
				}

				@Override
				public void onError(FacebookException e) {
					if (facebookDialog != null) {
				        try {
				        	facebookDialog.dismiss();
				        } catch (Exception e1) {}
				        facebookDialog = null;
				    }
				}

				@Override
				public void onSuccess(Sharer.Result result) {
					if (facebookDialog != null) {
				        try {
				        	facebookDialog.dismiss();
				        } catch (Exception e1) {}
				        facebookDialog = null;
				    }
				}
			});
	    }
		
	}

	public void shareOnOthers(View view) {
		
		othersDialog = new ProgressDialog(PictureSharingActivity.this, android.R.style.Theme_Holo_Light_Dialog);
		othersDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		othersDialog.setIndeterminate(true);
		othersDialog.setTitle(getString(R.string.altimeter_and_alt_widget));
		othersDialog.setCancelable(false);
		String contactText = getString(R.string.share_screenshot);
		othersDialog.setMessage(contactText);
		
		othersDialog.show();
		othersDialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
		othersDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    int i = 0;
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		        if (keyCode == KeyEvent.KEYCODE_BACK) {
		            i++;
		            if (i > 7) {
		                try {
		                	othersDialog.dismiss();
		                } catch (Exception e) {}
		                othersDialog = null;
		            }
		        }
		        return false;
		    }
		});
		
		
		// Builds a PNG send intent that carries read and write grant flags for the attached Uri.
		Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        i.setType("image/png");
 

        
        // A file path is turned into a content Uri through the FileProvider authority; otherwise
        // the received Uri is used as is.
        Uri uri = picturePath != null ? FileProvider.getUriForFile(this, "com.torlenex.android.altimeter.fileprovider", new File(picturePath)) : pictureUri;
        
        PackageManager pm = getPackageManager();
        // Every package that resolves the send intent (matched by its type) is also granted the
        // Uri explicitly, on top of the flags on the intent.
        List<ResolveInfo> resInfoList = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
	        String packageName = resolveInfo.activityInfo.packageName;
	        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	        
        }
        
        i.putExtra(Intent.EXTRA_STREAM, uri);
       
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.a_view_from_the_top));
        i.putExtra(Intent.EXTRA_TEXT, getString(R.string.check_my_alt) + "\n\n\n" + getString(R.string.sent_by_ds_altimeter) + "\n\nhttps://play.google.com/store/apps/details?id=com.torlenex.android.altimeter");
        String chooserTitle = getString(R.string.share_screenshot);
 
        
        // The spinner is dismissed before the chooser opens, so it covers only the time spent
        // building the intent.
        try {
        	othersDialog.dismiss();
		} catch (Exception e) {}
		othersDialog = null;
		
        startActivity(Intent.createChooser(i, chooserTitle));
        
        
		
	}
	
	/**
	 * Runs when the service broadcasts completion. Being an inner class, its unqualified
	 * findViewById and decodePicture calls act on the enclosing activity.
	 */
	private class PictureReadyReceiver extends BroadcastReceiver {
		private PictureSharingActivity activity;
		private ProgressDialog progressDialog;
		
		private PictureReadyReceiver(PictureSharingActivity activity, ProgressDialog dialog) {
			this.activity = activity;
			this.progressDialog = dialog;
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// "success" defaults to true, so a broadcast without that extra counts as a finished
			// picture.
			activity.pictureComplete = intent.getBooleanExtra("success", true);
			try {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			} catch (Exception e) {}
			progressDialog = null;
			// On failure a toast is shown and the buttons stay parked off screen and untouched.
			if (!activity.pictureComplete) {
				Toast.makeText(activity, R.string.picture_not_saved, Toast.LENGTH_LONG).show();
				return;
			}
			Bitmap picture = decodePicture();
			ImageView img = (ImageView) findViewById(R.id.picture_holder);
			img.setImageBitmap(picture);
			View buttons = activity.findViewById(R.id.buttons_holder);
        	// Slides the button holder from one width to the right back to 0.0 over 200 ms.
        	// Fill-after keeps it in place, undoing the offset set in onCreate.
        	TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            slide.setDuration(200);
            slide.setFillAfter(true);
            buttons.startAnimation(slide);
            
            // The Facebook button is enabled only when the app is installed, matching its removal
            // in onCreate.
            if (activity.facebookInstalled) {
				Button buttonFb = (Button) activity.findViewById(R.id.facebook_share);
				buttonFb.setEnabled(true);
				buttonFb.setClickable(true);
            }
			Button buttonOthers = (Button) activity.findViewById(R.id.other_share);
			buttonOthers.setEnabled(true);
			buttonOthers.setClickable(true);
			
		}
	}
	
	/**
	 * Decodes an image file at a reduced power-of-two sample size, then rotates it by the given
	 * degrees. Worked example: a 4000x3000 image with newSize 1000 gives the ratio 0.25.
	 * log(0.25)/log(0.5) is 2, so scale is 4 and the decoded image is 1000x750. A 3000-pixel side
	 * gives 1.58, which rounds to 2, so scale is 4 and that side becomes 750, below newSize.
	 */
	public static Bitmap loadScaledBitmap(String photoFileUri, int rotate, int newSize)
	{
		BitmapFactory.Options bfo = new BitmapFactory.Options();
		int scale = 1;
		File file = new File(photoFileUri);
		
		 
		try {
	        // The first pass reads only the dimensions, without allocating pixels. A failure here
	        // returns null.
	        bfo.inJustDecodeBounds = true;
	        FileInputStream fism = new FileInputStream(file);
	        BitmapFactory.decodeStream(fism, null, bfo);
	        fism.close();
	 
	        // When neither side exceeds newSize, scale stays 1 and the image is decoded at full
	        // size.
	        if (bfo.outHeight > newSize || bfo.outWidth > newSize) {
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(newSize / (double)Math.max(bfo.outHeight, bfo.outWidth)) / Math.log(0.5)));
	        }
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		Bitmap b = null;
		try {
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream fis = new FileInputStream(file);
			b = BitmapFactory.decodeStream(fis, null, o2);
			fis.close();
			     
			Matrix matrix = new Matrix();
			matrix.postRotate(rotate);
			// If decoding yields null, getWidth throws, the exception is caught and null is
			// returned. If rotation fails, the unrotated bitmap is returned.
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, false);
			return b;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return b;

	}
	

	/**
	 * Reads the file path when set, else the content Uri. Any exception while opening or decoding
	 * returns null, and the stream is closed by try-with-resources.
	 */
	private Bitmap decodePicture() {
		if (picturePath != null) {
			return BitmapFactory.decodeFile(picturePath);
		}
		try (InputStream in = getContentResolver().openInputStream(pictureUri)) {
			return BitmapFactory.decodeStream(in);
		} catch (Exception e) {
			return null;
		}
	}

	public boolean isPackageInstalled(String packagename) {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		try {
			// getPackageInfo throws for an absent package. Any exception is treated as not
			// installed.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
	       } catch (Exception e) {
	         installed = false;
	       }
		return installed;
	}
	
	
	
}
