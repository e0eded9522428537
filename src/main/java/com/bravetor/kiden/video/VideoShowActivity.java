/*
 * Shows a still frame of a chat video and opens it for playback on tap. init reads the file path
 * from the CHATVIDEOPATH extra and puts a frame from MediaMetadataRetriever into the image view. A
 * click starts PlayVideoActivity with that path in NORMALPLAY mode.
 */
package com.bravetor.kiden.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bravetor.kiden.R;

/*视频展示 */
public class VideoShowActivity extends Activity {
	private String mVideoPath;

	private ImageView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.frm_chat_video_show);
		this.init();
	}
	 //获取视频中的一帧做封面图片
	private Bitmap getVideoThumb() {
		MediaMetadataRetriever media = new MediaMetadataRetriever();
		media.setDataSource(mVideoPath);
		// With no time argument the retriever picks a representative frame; a null result leaves
		// the image view empty.
		return media.getFrameAtTime();
	}
	private void init() {
		Intent nt = getIntent();
		// Must be read before getVideoThumb below, which passes it to setDataSource.
		mVideoPath = nt.getStringExtra(VideoMainActivity.CHATVIDEOPATH);
		mVideoView = (ImageView) this.findViewById(R.id.rightImageView);
		mVideoView.setImageBitmap(this.getVideoThumb());
		mVideoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VideoShowActivity.this,
						PlayVideoActivity.class);
				intent.putExtra(VideoMainActivity.CHATVIDEOPATH, mVideoPath);
				intent.putExtra(VideoMainActivity.RECORDTYPE,
						VideoMainActivity.NORMALPLAY);
				startActivity(intent);
			}

		});
	}
}
