/*
 * Builds the pages of an emoji picker for a ViewPager and inserts HTML containing emoji images
 * into an EditText. initListView fills the shared viewList with one GridView page per expression
 * page, each backed by a DynamicExpressionAdapter that writes into the same input. initViewPager
 * then shows those prebuilt views. setInExpression parses HTML, loads each image from drawable
 * resources or from downloaded files, and appends the text and image spans to the input.
 */
package com.bravetor.kiden.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;

import com.bravetor.kiden.R;
import com.bravetor.kiden.chat.DynamicExpressionAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ExpressionReckon {
	private List<View> viewList;
	private Context mContext;
	private EditText input;
	private String json;
	private int type;
	private int sum;

	public ExpressionReckon(Context context, List<View> viewList,
			EditText textView, String json, int sum) {
		this.mContext = context;
		this.viewList = viewList;
		this.input = textView;
		this.json = json;
		this.sum = sum;
	}

	/**
	 * 根据屏幕宽度确定每行的表情列数，列数最大限制为7列
	 */
	public int getColmnsEmojiPage(int screenWidth) {

		// Allows one column per 30 pixels of width, capped at 7: a width of 1080 gives 36, so 7
		// columns, while 180 gives 6.
		int colmns = screenWidth / 30;
		if (colmns > 7) {
			colmns = 7;
		}

		return colmns;
	}

	/**
	 * 初始化一些数据
	 */
	public void initListView() {

		int colmns = getColmnsEmojiPage(getScreenWidth());
		// Each page holds three rows, so 7 columns give 21 emoji per page.
		int emotionPageCount = colmns * 3;
		int totalEmojiPage = getToatlEmojiPage(emotionPageCount);
		ArrayList<String> idList = Utils.getExpressRcIds(json);
		for (int currentPage = 0; currentPage < totalEmojiPage; currentPage++) {
			// 根据totalEmojiPage和现有的表情查看每页有多少个表情
			if (currentPage < 5) {
				viewList.add(getViewPagerItem(currentPage, colmns,
						emotionPageCount, idList));
			} else {
				viewList.add(getViewPagerItem(currentPage, 4, 8, idList));
			}
		}
	}

	/**
	 * 获取屏幕的宽度
	 */
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getWidth();
	}

	/**
	 * 总共有多少页表情
	 */
	public int getToatlEmojiPage(int emojiCount) {
		// The count comes only from sum: six pages plus sum, so sum 0 gives 6 and sum 2 gives 8.
		int totalEmojiPage = 6;
		if (sum != 0) {
			totalEmojiPage = totalEmojiPage + sum;
		}
		return totalEmojiPage;
	}

	public View getViewPagerItem(int currentPage, int colmns,int emotionPageCount, ArrayList<String> idList) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.activity_input_view_emoji, null); // 表情布局
		GridView emotionGridView = (GridView) view.findViewById(R.id.emojiGridView);
		emotionGridView.setSelector(new ColorDrawable(Color.TRANSPARENT)); // 设置选择器为透明
		emotionGridView.setNumColumns(colmns);
		emotionGridView.setAdapter(new DynamicExpressionAdapter(mContext,currentPage,
				emotionPageCount, idList, input));
		return view;
	}

	/**
	 * 解析含表情图片的html，并把文字和表情图片依次追加到输入框
	 */
	public void setInExpression(final String json) {
		final List<String> imageList = new ArrayList<String>();
		Spanned sp = Html.fromHtml(json, new Html.ImageGetter() {
			// 负责加载html中img标签对应的图像

			@Override
			public Drawable getDrawable(String source) {
				// Every image source is recorded in call order, so the span loop below can pair
				// imageList.get(i) with the i-th ImageSpan.
				imageList.add(source);
				Drawable drawable = null;
				int textSize;
				// Sources without the server image path are treated as drawable resource names.
				// Sources with it are mapped onto the local expression directory by removing the
				// server prefix and "GX/Expression".
				if (!source.contains(IServerAddress.IMAGEPATH)) {
					// 没有这个表情图片时不加载
					if (getResourceId(source) == 0) {
						return null;
					}
					drawable = mContext.getResources().getDrawable(
							getResourceId(source));
					textSize = (int) input.getTextSize();
					// Images are drawn as squares the size of the input's text.
					drawable.setBounds(0, 0, textSize, textSize);
					return drawable;
				} else {
					File file = new File(Utils.EXPRESSION
							+ source.replace(IServerAddress.IMAGEPATH
									+ "GX/Expression", ""));
					if (file.exists()) {
						Uri uri;
						// From Android N on, the file is opened through the app's FileProvider
						// authority; older versions use a plain file URI.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
							uri = FileProvider.getUriForFile(mContext,"com.bravetor.kiden.provider",file);
						}else{
							uri = Uri.fromFile(file);
						}
						try {
							InputStream in = mContext.getContentResolver().openInputStream(uri);
							drawable = Drawable.createFromStream(in, null);
							textSize = (int) input.getTextSize();
							drawable.setBounds(0, 0, textSize, textSize);
							return drawable;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}

					} else {
						return drawable;
					}

				}
				return drawable;
			}
		}, null);
		SpannableStringBuilder builder = new SpannableStringBuilder(sp);
		ImageSpan[] span = builder.getSpans(0, sp.length(), ImageSpan.class);
		if (span.length > 0) {
			int lastEnd = 0;
			for (int i = 0; i < span.length; i++) {
				// The span is reattached to the literal img markup rather than to the parsed
				// placeholder, so the input's text keeps the image source while showing the image.
				String imageURL = "<img src='" + imageList.get(i) + "'/>";
				SpannableString spanImage = new SpannableString(imageURL);
				int start = builder.getSpanStart(span[i]);
				int end = builder.getSpanEnd(span[i]);

				// Text before the first image is appended once, and between later images only a
				// non-empty gap is appended. For "hi<img a><img b>yo" the loop appends "hi", a, b,
				// and then "yo" after the last image.
				if (i == 0 && start != 0) {
					input.append(builder.toString().substring(0, start));
				} else if (lastEnd == 0 || start - lastEnd < 1) {

				} else {
					input.append(builder.toString().substring(lastEnd, start));
				}

				spanImage.setSpan(span[i], 0, imageURL.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				input.append(spanImage);
				if (i == span.length - 1
						&& end < builder.toString().length()) {
					input.append(builder.toString().substring(end,
							builder.toString().length()));
				}
				lastEnd = end;
			}
		} else {

			// Without images, the parsed text is appended as is.
			input.append(builder);
		}
	}

	public int splitChatExpress(String str) {
		// Parses the three characters at indexes 2 to 4 as an integer, so "ab012" gives 12;
		// shorter or non-numeric input throws.
		return Integer.parseInt((String) str.subSequence(2, 5));
	}

	/**
	 * Looks up the static field of that name in R.drawable by reflection and returns its id, or
	 * returns 0 after logging when no such field exists.
	 */
	protected int getResourceId(String lab) {
		int resId = 0;
		try {
			Field field = R.drawable.class.getField(lab);
			resId = Integer.parseInt(field.get(null).toString());
		} catch (Exception e) {
			Log.e("exception","ExpressionReckon.getResourceId"+e.toString());
		}
		return resId;
	}

	public void initViewPager(ViewPager pager) {
		// Views are prebuilt in viewList, so instantiateItem only attaches the existing view and
		// returns it as the page key, which isViewFromObject compares by identity; destroyItem
		// detaches it again.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return arg0 == arg1;
			}

			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(viewList.get(position));

			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		});
	}
}
