/*
 * Feeds one page of an expression picker grid: the page number and page size pick a slice of
 * imageNames, each cell shows that image, and a tap inserts it into the input box. Names
 * containing "/" are image files under Utils.EXPRESSION loaded with Glide; the other names are
 * looked up as drawable resources. getCount and getView compute the same starting offset, so the
 * two must change together. A tap appends a span whose text is an img tag and whose picture is the
 * image, with at most ten tags in the box.
 */
package com.bravetor.kiden.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bravetor.kiden.R;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.Utils;

import java.util.ArrayList;

/**
 * 聊天动态表情适配器
 * 
 */
@SuppressLint("InflateParams")
public class DynamicExpressionAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<String> imageNames;
	// 每一页展示的数量
	private int pageItemCount;
	// 当前第几页
	private int index;
	private EditText inputEdit;

	public DynamicExpressionAdapter(Context context, int index,
                                    int pageItemCount, ArrayList<String> imageNames,
                                    EditText inputEdit) {
		this.context = context;
		this.index = index;
		this.pageItemCount = pageItemCount;
		this.imageNames = imageNames;
		this.inputEdit = inputEdit;
	}

	/**
	 * 当前页的表情数量
	 */
	@Override
	public int getCount() {
		//某页的第一个表情位置
		int position;
		// Pages from index 5 on start 65 entries further into the list. Example with pageItemCount
		// 20: page 2 starts at 40, page 5 at 5 * 20 + 65 = 165.
		if(index<5){
			 position = index * pageItemCount;
		}else{
			 position = index * pageItemCount+65;
		}
		int count = 0;
		// Counts up to pageItemCount names left after the start, so a partial last page is
		// shorter: with 50 names and pages of 20, page 2 gets 10, and a start past the end gives
		// 0.
		while (position < imageNames.size()) {
			// 满一页
			if (count == pageItemCount) {
				break;
			}
			count++;

			position++;

		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return imageNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.frm_contact_expression_item, null);
			holder = new ViewHolder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_expre_item);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();

		}
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageView
				.getLayoutParams();
		int tempPosition;
		// Same offset rule as getCount, plus the cell position within the page.
		if(index < 5) {
			tempPosition = index * pageItemCount + position;
		}else{
			tempPosition = index * pageItemCount + 65+position;

            WindowManager wm = ((WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE));
                
            int width = wm.getDefaultDisplay().getWidth();

            // Cells on pages from index 5 become squares of 1.8 twelfths of the screen width;
            // width / 12 is integer division before the widening, so 1080 px gives 90 and then 162
            // px.
            double imgWidth = width / 12;

            lp.width = lp.height = (int) (imgWidth * 1.8);
			holder.imageView.setLayoutParams(lp);
		}
		// The "/" test comes first, so a file path is never treated as a resource even when it
		// contains "f"; a name matching none of the three tests keeps whatever image the recycled
		// view already showed.
		if (imageNames.get(tempPosition).contains("/")) {
			String path = Utils.EXPRESSION + "/"
					+ imageNames.get(tempPosition);
			Glide.with(context).load(path).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.motor).into(holder.imageView);
		} else if (imageNames.get(tempPosition).contains("f")
				&& !imageNames.get(tempPosition).contains("/")) {

			// getIdentifier resolves the name to a drawable id at runtime and returns 0 when no
			// drawable has that name.
			int imgId = context.getResources().getIdentifier(imageNames.get(tempPosition),
					"drawable", context.getPackageName());
			holder.imageView.setImageResource(imgId);

		} else if(imageNames.get(tempPosition).contains("add_pic")) {
			int imgId = context.getResources().getIdentifier(
					imageNames.get(tempPosition), "drawable",
					context.getPackageName());
			holder.imageView.setImageResource(imgId);
		}

		// tempPosition is captured for this bind, so a recycled view gets a new listener for its
		// new position.
		holder.imageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 要插入的图片
				Drawable myDrawable = null;
				// 字符串
				String mystring = "";
				// The add_pic entry only shows a toast and inserts nothing.
				if (imageNames.get(tempPosition).contains("add_pic")){
					Toast.makeText(context, "功能未完善，敬请期待~_~", Toast.LENGTH_SHORT).show();
					return;
				}else if (imageNames.get(tempPosition).contains("/")) {

					Bitmap bitmap = BitmapFactory.decodeFile(Utils.EXPRESSION + "/"
							+ imageNames.get(tempPosition));
					// If the file cannot be decoded, the tap does nothing.
					if(bitmap == null){
						return;
					}
					// File images carry a full server path under GX/Expression/, while resource
					// images carry only their bare name.
					mystring = "<img src='" + IServerAddress.IMAGEPATH + "GX/Expression/"
							+ imageNames.get(tempPosition) + "'/>";
					myDrawable = new BitmapDrawable(bitmap);

				} else if (imageNames.get(tempPosition).contains("f")
						&& !imageNames.get(tempPosition).contains("/")) {
					myDrawable = context.getResources()
							.getDrawable(context.getResources().getIdentifier(
									imageNames.get(tempPosition), "drawable",
									context.getPackageName()));
					mystring = "<img src='"
							+ imageNames.get(tempPosition)
							+ "'/>";
				}
				// The image is scaled to a square the size of the input text so it sits in line
				// with the characters.
				myDrawable.setBounds(0, 0, (int) inputEdit.getTextSize(),
						(int) inputEdit.getTextSize());
				ImageSpan imageSpan = new ImageSpan(myDrawable,
						ImageSpan.ALIGN_BOTTOM);

				// The span covers the whole tag string, so the box shows the picture while
				// getText() still holds the tag.
				SpannableString spannable = new SpannableString(mystring);
				spannable.setSpan(imageSpan, 0, mystring.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Splitting on the tag opening gives one more piece than there are tags, so up to
				// 9 existing tags pass and the append makes 10; with 10 present there are 11
				// pieces and the toast is shown instead.
				if (inputEdit.getText().toString().split("<img src='").length < 11) {

					inputEdit.append(spannable);
				} else {
					Toast.makeText(context, "一次最多发送10个表情噢~", Toast.LENGTH_SHORT).show();
				}

			}
		});

		return convertView;
	}

	private final class ViewHolder {
		ImageView imageView;
	}

}
