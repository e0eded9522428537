/*
 * Shows one picture and hands it on for upload: either an existing image file named in the
 * launching intent, or a fresh camera capture written to a fixed external-storage file. Both paths
 * share path, filename and imageUri, and scale the displayed bitmap to at most 1080 pixels wide.
 * Pressing upload shows a progress dialog and starts CompressImageTask on the file path. Its
 * results come back through the handler: code 601 carries a base64 string that is passed to
 * HttpUploadPic, and codes 501 and 1001 dismiss the dialog, send a local broadcast and close the
 * activity. Static helpers for scaling, base64 encoding and size ratios sit alongside.
 */
package com.bravetor.imageselect.imageselector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravetor.kiden.dynamic.CompressImageTask;
import com.bravetor.kiden.dynamic.HttpUploadPic;
import com.bravetor.kiden.dynamic.CustomProgressDialog;
import com.example.imageselect.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class PictureUploadActivity extends Activity {
	public ImageButton btnreturn;
	public ImageView pictureview;
	public Button btnupload;
	public String path, filename;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Action of the local broadcast sent when the upload finishes; receivers read its "data"
	 * extra.
	 */
	public final static String BroadCastPicUploadFinish ="picture_upload_finish";

	private LocalBroadcastManager localbroadcast;
	/**
	 * Created on first use and reused by cases 501 and 1001; only the action and the "data" extra
	 * are set on it.
	 */
	private Intent LocalBroadCastIntent;

	protected void onCreate(Bundle savedInstanceState) {
		overridePendingTransition(R.anim.activity_in_from_right,
				R.anim.activity_out_to_left);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picupload);
		pictureview = (ImageView) findViewById(R.id.picture);
		btnreturn =(ImageButton)findViewById(R.id.btn_return);
		TextView textTitle = (TextView) findViewById(R.id.text_title);
		textTitle.setText("上传图片");
		btnupload =(Button)findViewById(R.id.button1);
		localbroadcast = LocalBroadcastManager.getInstance(PictureUploadActivity.this);
		Intent intent = getIntent();
		// The launching intent must carry "IsPicture"; the value "true" means "url" names an image
		// file, and any other value starts the camera instead.
		if (intent.getStringExtra("IsPicture").equals("true")) {
			path = intent.getStringExtra("url");
			// Keeps the text after the last slash, e.g. "/sdcard/a/b.jpg" gives "b.jpg"; with no
			// slash, lastIndexOf returns -1 and the whole path is kept.
			filename =path.substring(path.lastIndexOf("/")+1);
			Bitmap bitmaploaded = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			BitmapFactory.decodeFile(path, options);

			bitmaploaded = BitmapFactory.decodeFile(path, options);
			int image_width = bitmaploaded.getWidth();
			int image_height = bitmaploaded.getHeight();
			int Maxheight = 1080;
			int Maxwidth = 1080;
			// Multiplying before dividing keeps integer precision, e.g. 4000x3000 becomes 1080 x
			// 3000*1080/4000 = 810; Maxheight equals Maxwidth, so the aspect ratio holds, and
			// narrower images keep their size.
			while(image_width > Maxwidth)
			{
				image_height = image_height * Maxheight/ image_width;
				image_width = Maxwidth;
			}
			// With filtering off, pixels are sampled without smoothing; getSmallImg later reads
			// this scaled bitmap back from the view.
			bitmaploaded = Bitmap.createScaledBitmap(bitmaploaded,
					image_width,
					image_height, false);

			pictureview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			pictureview.setImageBitmap(bitmaploaded);
		}else
		{
			// The same file is reused for every capture, and this filename is what case 1001
			// broadcasts.
			path = Environment.getExternalStorageDirectory()+"/tempTayo.jpg";
			filename =  "tempTayo.jpg";

			File outputImage = new File(path);
			try {
				// Deleting and recreating the file gives the camera an empty file at a fixed path,
				// so no earlier capture stays there. A recreated activity (e.g. after rotation)
				// keeps the photo already taken.
				if(outputImage.exists() && savedInstanceState == null) {
					outputImage.delete();
				}
				outputImage.createNewFile();
			} catch(IOException e) {
				e.printStackTrace();
			}

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				//版本在7.0以上不能直接通过file uri共享文件，会抛出一个FileUriExposedException，
				//因此在这里使用FileProvider进行一次封装
				imageUri = FileProvider.getUriForFile(getApplicationContext(),
						"com.bravetor.kiden.provider", outputImage);//给文件生成内容标识符
			} else {
				imageUri = Uri.fromFile(outputImage);
			}

			//启动相机程序
			Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			// EXTRA_OUTPUT makes the camera write the full image to path, so onActivityResult
			// reads that file rather than the returned intent.
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			// The result comes back in onActivityResult under TAKE_PHOTO. A recreated activity
			// does not open the camera a second time.
			if (savedInstanceState == null) {
				startActivityForResult(cameraIntent, TAKE_PHOTO);
			}
		}
		btnreturn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		btnupload.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog stays up until the handler receives 501 or 1001.
				StartProgressDialog("");
				ArrayList<String> paths = new ArrayList<String>();
				// The upload works on the file on disk, not on the scaled bitmap shown in the
				// view.
				paths.add(path);
				// 异步压缩图片
				new CompressImageTask(PictureUploadActivity.this, handler, paths).execute();
			}
		});
	}
	private Uri imageUri;
	private static final int TAKE_PHOTO = 999;
	/**
	 * Created during activity construction on the main thread, so handleMessage runs on the UI
	 * thread and may touch views and finish the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 501:
					//进入这个case，上传完成，广播返回的结果
					PictureUploadActivity.this.StopProgressDialog();
					if(LocalBroadCastIntent == null)
					{
						LocalBroadCastIntent =new Intent();
					}
					LocalBroadCastIntent.setAction(PictureUploadActivity.BroadCastPicUploadFinish);
					// The server reply in msg.obj is broadcast as text, so msg.obj must not be
					// null here.
					LocalBroadCastIntent.putExtra("data", msg.obj.toString());
					localbroadcast.sendBroadcast(LocalBroadCastIntent);
					PictureUploadActivity.this.finish();
					break;
				case 601:
					//进入这个case，得到base64后上传
					String base64code = msg.obj.toString().replace(";","");
					// The "resetPath" extra from the launching intent is passed through unchanged.
					String ResetPath = getIntent().getStringExtra("resetPath");
					// 异步上传
					new HttpUploadPic(getApplicationContext(),handler,base64code,ResetPath, "png").execute();
					break;
				case 1001:
					//进入这个case，广播文件名
					PictureUploadActivity.this.StopProgressDialog();
					if(LocalBroadCastIntent == null)
					{
						LocalBroadCastIntent =new Intent();
					}
					LocalBroadCastIntent.setAction(PictureUploadActivity.BroadCastPicUploadFinish);
					// Only the local file name is broadcast here, not any server reply.
					LocalBroadCastIntent.putExtra("data", filename);
					localbroadcast.sendBroadcast(LocalBroadCastIntent);
					PictureUploadActivity.this.finish();
					break;
				default:
					break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture, or any other request code, closes the activity instead of leaving
		// an empty screen.
		if( resultCode==RESULT_OK && requestCode==TAKE_PHOTO ) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = false;
			Bitmap bitmaploaded = null;
			BitmapFactory.decodeFile(path, options);
			bitmaploaded = BitmapFactory.decodeFile(path, options);
			// Same 1080-width scaling as in onCreate, applied to the photo the camera wrote to
			// path.
			int image_width = bitmaploaded.getWidth();
			int image_height = bitmaploaded.getHeight();
			int Maxheight = 1080;
			int Maxwidth = 1080;
			while(image_width > Maxwidth)
			{
				image_height = image_height * Maxheight/ image_width;
				image_width = Maxwidth;
			}
			bitmaploaded = Bitmap.createScaledBitmap(bitmaploaded,
					image_width,
					image_height, false);

			pictureview.setScaleType(ImageView.ScaleType.FIT_CENTER);
			pictureview.setImageBitmap(bitmaploaded);
		}else
		{
			this.finish();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onPause() {
		// Plays the reverse slide when leaving, mirroring the animation set in onCreate.
		overridePendingTransition(R.anim.activity_in_from_left,
				R.anim.activity_out_to_right);
		super.onPause();
	}
	private void StartProgressDialog(String message) {
		// The message is set only when the dialog is created; StopProgressDialog clears the field,
		// so the next call builds a fresh dialog.
		if (this.progressDialog == null) {
			this.progressDialog = CustomProgressDialog.createDialog(this);
			this.progressDialog.setMessage(message);
		}
		this.progressDialog.show();
	}
	private void StopProgressDialog() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
	}
	//图片缩放
	public static Bitmap zoomImage(Bitmap bgimage, double newWidth,
	                               double newHeight) {
		// 获取图片的宽高
		float width = bgimage.getWidth();
		float height = bgimage.getHeight();
		// 创建操作图片的matrix对象
		Matrix matrix = new Matrix();
		// 计算宽高缩放率
		float scaleWidth = ((float) newWidth) / width;
		// Each axis is scaled on its own, so the aspect ratio is not kept, e.g. 200x100 to 100x100
		// gives factors 0.5 and 1.0.
		float scaleHeight = ((float) newHeight) / height;
		// 缩放图片动作
		matrix.postScale(scaleWidth, scaleHeight);
		// Applying the matrix to the full source area yields a bitmap of roughly newWidth x
		// newHeight, with filtering on.
		Bitmap bitmap = Bitmap.createBitmap(bgimage, 0, 0, (int) width,
				(int) height, matrix, true);
		return bitmap;
	}
 
 
	/**
	 * 方法描述：bitmap转化base64
	 * @param bitmap
	 * @return
	 */
	public static String bitmapToBase64(Bitmap bitmap) {
		// Stays null when bitmap is null or compression throws, so callers must handle a null
		// result.
		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				// PNG is lossless and ignores the quality value; Base64.DEFAULT inserts line
				// breaks into the encoded output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing a ByteArrayOutputStream a second time has no effect, so this repeat
				// after the try block is harmless.
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}
	/**
	 * 获取适当的压缩的比例
	 */
	public static int getRatioSize(int bitWidth, int bitHeight) {
		// 图片最大分辨率
		int imageWidth = 960;
		int imageHeight = 1280;
		// 缩放比例
		int ratio = 1;
		// Integer division gives whole ratios, e.g. 3000x2000 gives 3000/960 = 3; square images
		// fall through both branches and keep 1.
		if (bitWidth > bitHeight && bitWidth > imageWidth) {
			// 图片宽度大于高度，并且宽度大于960
			ratio = bitWidth / imageWidth;
		} else if (bitWidth < bitHeight && bitHeight > imageHeight) {
			// 图片高度大于宽度，并且高度大于1280
			ratio = bitHeight / imageHeight;
		}
		// Keeps the ratio at least 1, so the divisions in getSmallImg never divide by zero.
		if (ratio <= 0)
			ratio = 1;
		return ratio;
	}
	private byte[] getSmallImg()
	{
		// The view must hold a BitmapDrawable, which setImageBitmap in onCreate or
		// onActivityResult provides.
		BitmapDrawable bd= (BitmapDrawable) pictureview.getDrawable();
		Bitmap bp =  bd.getBitmap();
		int ratio = getRatioSize(bp.getWidth(),bp.getHeight());//压为原图的几分之一
		// A 1080x810 display bitmap gets ratio 1, so the copy keeps its full size.
		Bitmap smallbitmap=Bitmap.createBitmap(bp.getWidth()/ratio,bp.getHeight()/ratio,Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(smallbitmap);
		Rect rect = new Rect(0, 0, bp.getWidth()/ratio, bp.getHeight()/ratio);
		// A null source rectangle draws the whole bitmap, stretched into the target rectangle.
		canvas.drawBitmap(bp, null, rect, null);

		//压为200Kb以下
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		smallbitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// The KB check uses integer division, so e.g. 205,000 bytes counts as 200 and ends the
		// loop; each pass lowers JPEG quality by 10.
		while (baos.toByteArray().length / 1024 > 200) {
			baos.reset();// 清空baos
			options -= 10;// 每次降低10的质量
			smallbitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		byte[] bytes = baos.toByteArray();
		return bytes;
	}
}
