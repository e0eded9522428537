/*
 * Builds one chat-row view per message for a list widget, choosing a layout by the message's type
 * code: text, audio, photo/video/file, goods or order link, contact card, or shared post card.
 * Each builder inflates a fresh layout, creates a holder that shows either the right-hand (own) or
 * left-hand (peer) half, loads avatars and media through Glide, and wires click and long-click
 * handlers. Local audio, video thumbnails and files live under Utils.AUDIOPATH, and isInAudioPath
 * gates every disk read or download against that directory. Retry, recall and delete actions cast
 * the context to ChatActivity and call back into it, and retry also removes the row from the local
 * gx_message table. Long presses open a DelChatMsgPopupWindow whose buttons handle recall, delete
 * and copy.
 */
package com.bravetor.kiden.chat;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravetor.kiden.ChatActivity;
import com.bravetor.kiden.ImageDetailActivity;
import com.bravetor.kiden.R;
import com.bravetor.kiden.ShowPhotoActivity;
import com.bravetor.kiden.WebViewActivity;
import com.bravetor.kiden.bean.FriendBean;
import com.bravetor.kiden.bean.MessageBean;
import com.bravetor.kiden.bean.UserBean;
import com.bravetor.kiden.dynamic.DelChatMsgPopupWindow;
import com.bravetor.kiden.dynamic.HttpConnectHelper;
import com.bravetor.kiden.utils.IServerAddress;
import com.bravetor.kiden.utils.LogUtils;
import com.bravetor.kiden.utils.MediaManager;
import com.bravetor.kiden.utils.SpUtils;
import com.bravetor.kiden.utils.SqliteOpen;
import com.bravetor.kiden.utils.Utils;
import com.bravetor.kiden.videoplayer.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

/**
 * Holds the message list plus shared state: the screen size used for media sizing, the latest
 * popup, and every voice animation started so far. Retry, recall and delete cast the context to
 * ChatActivity, so the adapter needs that activity as its context.
 */
public class MyChatListAdapter extends BaseAdapter {
    /**
     * Rows are drawn in list order, and a text row compares its timestamp with the entry just
     * before it, so the order must be chronological for the time-header rule to make sense.
     */
    private List<MessageBean> list;
    /**
     * Used for inflation, Glide, resources and starting activities, and cast to ChatActivity by
     * the retry, recall and delete handlers.
     */
    private Context context;
    /**
     * Screen size in pixels, filled once by initWH in the constructor and read by loadIntoFitWidth
     * to size images and video thumbnails.
     */
    private int width,height;
    /**
     * Points at the popup from the most recent long press; each long press replaces it, and the
     * button handlers dismiss whatever this field holds when they run.
     */
    private DelChatMsgPopupWindow popupwidow = null;

    /**
     * MIME types chosen from a file's extension when a file message is opened; any extension not
     * in the list falls back to the wildcard type.
     */
    private static final String DATA_TYPE_ALL = "*/*";
    private static final String DATA_TYPE_APK = "application/vnd.android.package-archive";
    private static final String DATA_TYPE_HTML = "text/html";
    private static final String DATA_TYPE_EXCEL = "application/vnd.ms-excel";
    private static final String DATA_TYPE_PPT = "application/vnd.ms-powerpoint";
    private static final String DATA_TYPE_PDF = "application/pdf";
    private static final String DATA_TYPE_TXT = "text/plain";
    private static final String DATA_TYPE_CHM = "application/x-chm";
    private static final String DATA_TYPE_WORD = "application/msword";

    /**
     * Every voice-bubble animation the user has tapped is collected here, so starting one bubble
     * can first stop all the others; entries are added once and never removed.
     */
    List<AnimationDrawable> adList = new ArrayList<>();
    private FriendBean friend;
    /**
     * Photo paths handed whole to ShowPhotoActivity when any image message is tapped.
     */
    private ArrayList<String> photolist;
    /**
     * Message ids searched for the tapped image's id; the index found is sent with photolist as
     * the start position, so the two lists are expected to line up entry for entry.
     */
    private ArrayList<String> IDlist;

    /**
     * initWH runs here so width and height are set before the first getView call reaches
     * loadIntoFitWidth.
     */
    public MyChatListAdapter(Context context, List<MessageBean> list, FriendBean friend, ArrayList<String> photolist, ArrayList<String> IDlist) {
        this.context = context;
        this.list = list;
        this.friend = friend;
        initWH();
        this.photolist = photolist;
        this.IDlist = IDlist;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MessageBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, not the message id, so ids shift whenever messages are
        // inserted above.
        return position;
    }

    /**
     * Dispatches on the string type code: 0 and 1 are text, 2 is audio, 3, 4 and 5 share the photo
     * layout (image, video, file), 6 and 7 share the goods/order card, 8 is a contact card and 9
     * is a shared post. A new view is inflated on every call and convertView is not reused.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageBean item = getItem(position);
        // position-1 is the index of the previous message, so the first row gets -1; only the text
        // builder reads it, to decide whether a time header is shown.
        if ("0".equals(item.getType())) {
            return initTextMessage(convertView, item, position-1);//文字消息
        }else if ("1".equals(item.getType())) {
            return initTextMessage(convertView, item, position-1);//文字消息
        } else if ("2".equals(item.getType())) {
            return initAudioMessage(convertView, item, position-1);//音频消息
        } else if ("3".equals(item.getType())) {
            return initPhotoMessage(convertView, item, position-1);//图片消息
        }  else if ("4".equals(item.getType())) {
            return initPhotoMessage(convertView, item, position-1);//视频消息
        } else if ("5".equals(item.getType())) {
            return initPhotoMessage(convertView, item, position-1);//文件消息
        } else if ("6".equals(item.getType())) {
            return initGoodOrOrder(convertView, item, position-1);//商品或订单消息
        }  else if ("7".equals(item.getType())) {
            return initGoodOrOrder(convertView, item, position-1);//商品或订单消息
        } else if ("8".equals(item.getType())){
            return initContact(convertView, item, position-1);//联系人消息
        } else if ("9".equals(item.getType())){
            return initShareCard(convertView, item, position-1);//分享名片消息
        }
        return null;
    }

    /**
     * Renders a goods or order link whose message text packs a target link, a description and a
     * price into one query-like string.
     */
    private View initGoodOrOrder(View convertView, MessageBean msg, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_for_good, null);
        // The sender code is compared with the logged-in user's code; true puts the card on the
        // right with the user's own avatar, false on the left.
        final GoodViewHolder holder = new GoodViewHolder(context, friend, view, msg.getFrom().equals(UserBean.getUser(context).getUserCode()));
        // Peer avatars are loaded from a fixed image-host prefix plus the message's head-image
        // name, with a default drawable on error; tapping opens that sender's profile page.
        if (!msg.getFrom().equals(UserBean.getUser(context).getUserCode())) {
            if (context != null) {
                Glide.with(context)
                        .load("https://img.example/FeedAnnex/" + msg.getHeadImg())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.headImg);
            }
            holder.headImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWebviewActivity(msg.getFrom());
                }
            });
        }
        String string = msg.getMessage();
        // The link is everything before the character that precedes "descript=". For example,
        // "P&descript=Cup&price=￥12.50" yields the link "P". If "descript=" is absent, indexOf
        // returns -1 and the substring end becomes -2, which throws.
        String url = string.toString().substring(0, string.toString().indexOf("descript=") - 1);//从http截取到第一个&
        // The description runs from just after "descript=" (9 characters) up to "&price", giving
        // "Cup" in the example above; both markers must be present and in that order.
        String descript = string.toString().substring(string.toString().indexOf("descript=") + 9, string.toString().indexOf("&price"));
        String descript_lo = descript;
        // Descriptions longer than 16 characters keep their first 16 and gain four dots; for
        // example, a 20-character text shows 16 characters plus "....".
        if(descript.length()>16){
            descript_lo = descript.substring(0,16)+"....";
        }
        holder.descript.setText(descript_lo);
        // The price runs from after "price=" (6 characters) to two characters past the first '.'
        // that follows it, so "price=￥12.50xyz" gives "￥12.50". The price therefore needs a
        // decimal point, and any characters after the second decimal digit are dropped.
        String price = string.toString().substring(string.toString().indexOf("price=") + 6, string.toString().indexOf(".", string.toString().indexOf("price=")) + 3);
        SpannableStringBuilder builder = new SpannableStringBuilder(price);
        // The range from just after the currency sign through the dot is drawn at 16sp, and the
        // currency sign itself keeps the view's default size.
        AbsoluteSizeSpan integerPartSpan =new AbsoluteSizeSpan(sp2px(16));
        builder.setSpan(integerPartSpan, price.indexOf("￥") + 1,price.indexOf(".") + 1,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // From the dot to the end the text is drawn at 10sp, so the dot falls inside both size
        // ranges and the decimals appear smaller than the integer part.
        AbsoluteSizeSpan decimalPartSpan = new AbsoluteSizeSpan(sp2px(10));
        builder.setSpan(decimalPartSpan, price.indexOf("."),price.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.price.setText(builder);

        // Tapping the card opens the parsed link in WebViewActivity.
        holder.goodView.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View v) {
               Intent intent = new Intent(context,WebViewActivity.class);
               intent.putExtra("url",url);
               context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Renders a contact card from a message holding four fields joined by the "#vq" separator.
     */
    private View initContact(View convertView, MessageBean msg, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_for_contacts, null);
        final ContactHolder holder = new ContactHolder(context, friend, view, msg.getFrom().equals(UserBean.getUser(context).getUserCode()));
        view.setTag(holder);
        if (!msg.getFrom().equals(UserBean.getUser(context).getUserCode())) {
            if (context != null) {
                Glide.with(context)
                        .load("https://img.example/FeedAnnex/" + msg.getHeadImg())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.headImg);
            }
            holder.headImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWebviewActivity(msg.getFrom());
                }
            });
        }
        String string = msg.getMessage();
        // The fields are name, image link, a short text shown in the sight label, and a target
        // link; for example, "Ann#vqI#vqHi#vqU" gives those four values in order. Fewer than four
        // fields makes the indexing below throw.
        String[] contact = string.split("#vq");
        final String shareName = contact[0];
        String shareImage = contact[1];
        String sight = contact[2];
        final String url = contact[3];
        holder.contactsSight.setText(sight);
        holder.shareName.setText(shareName);
        // The card image is loaded from the second field exactly as given, with no server prefix
        // added.
        Glide.with(context)
                .load(shareImage)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.motor)
                .into(holder.shareImg);
        // Tapping the card opens the fourth field in WebViewActivity.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,WebViewActivity.class);
                intent.putExtra("url",url);
                context.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * Renders a shared-post card from up to five "#vq"-separated fields: poster name,
     * semicolon-separated image names, a card image link, a target link, and a text shown as the
     * description.
     */
    private View initShareCard(View convertView, MessageBean msg, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_for_sharecard, null);
        final ShareCardHolder holder = new ShareCardHolder(context, friend, view, msg.getFrom().equals(UserBean.getUser(context).getUserCode()));
        view.setTag(holder);
        if (!msg.getFrom().equals(UserBean.getUser(context).getUserCode())) {
            if (context != null) {
                Glide.with(context)
                        .load("https://img.example/FeedAnnex/" + msg.getHeadImg())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.headImg);
            }
            holder.headImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWebviewActivity(msg.getFrom());
                }
            });
        }
        String string = msg.getMessage();
        String[] sharecard = string.split("#vq");

        // Each missing trailing field falls back to the literal "sys", so a short message still
        // renders instead of throwing.
        String name = (sharecard.length > 0)?sharecard[0]:"sys";//昵称
        String image = (sharecard.length > 1)?sharecard[1]:"sys";//用户、照片
        String shareImage = (sharecard.length > 2)?sharecard[2]:"sys";//帖子中的图片
        final String url = (sharecard.length > 3)?sharecard[3]:"sys";//跳转地址
        String desc = (sharecard.length > 4)?sharecard[4]:"sys";//帖子Id

        holder.descript.setText(desc);
        // Names over 10 characters are cut to their first 8 plus an ellipsis before the post
        // suffix; for example, a 12-character name shows 8 characters, "..." and the suffix.
        if(name.length()>10){
            holder.shareName.setText(name.substring(0,8)+"... 的帖子");
        }else {
            holder.shareName.setText(name+" 的帖子");
        }

        // Splitting on ";" gives the post's image names; for example, "a.jpg;b.jpg" gives two
        // entries. An empty field gives a single empty entry.
        String[] images = image.split(";");
        for(int m=0;m<images.length;m++){
            // The thumbnail strip becomes visible as soon as any entry is non-empty; it otherwise
            // keeps its layout default.
            if(images[m].length()>0){
                holder.linear.setVisibility(View.VISIBLE);//显示图片
            }
            // Only the first three names get a thumbnail slot (img1 to img3), and any further
            // names appear only in the full list sent to the detail screen.
            if(m==0){
                // The slot index is copied into a final local so the click handler can send it as
                // the starting index.
                final int finalM = m;
                String img = IServerAddress.IMAGEPATH +"/KD/Friend/"+images[m];
                Glide.with(context)
                        .load(img)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.img1);
                holder.img1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, ImageDetailActivity.class);
                        List<String> pictures = new ArrayList<String>();
                        // The full image list is rebuilt on each tap from every name, including
                        // those past the third, so the detail screen can page through all of them.
                        for(int k=0;k<images.length;k++){
                            pictures.add(IServerAddress.IMAGEPATH +"/KD/Friend/"+images[k]);
                        }
                        intent.putExtra("pictures",(ArrayList<String>) pictures);
                        intent.putExtra("index", finalM);
                        context.startActivity(intent);
                    }
                });
            }
            if(m==1){
                final int finalM = m;
                String img = IServerAddress.IMAGEPATH +"/KD/Friend/"+images[m];
                Glide.with(context)
                        .load(img)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.img2);

                holder.img2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, ImageDetailActivity.class);
                        List<String> pictures = new ArrayList<String>();
                        for(int k=0;k<images.length;k++){
                            pictures.add(IServerAddress.IMAGEPATH +"/KD/Friend/"+images[k]);
                        }
                        intent.putExtra("pictures",(ArrayList<String>) pictures);
                        intent.putExtra("index", finalM);
                        context.startActivity(intent);
                    }
                });
            }
            if(m==2){
                final int finalM = m;
                String img = IServerAddress.IMAGEPATH +"/KD/Friend/"+images[m];
                Glide.with(context)
                        .load(img)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.img3);

                holder.img3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(context, ImageDetailActivity.class);
                        List<String> pictures = new ArrayList<String>();
                        for(int k=0;k<images.length;k++){
                            pictures.add(IServerAddress.IMAGEPATH +"/KD/Friend/"+images[k]);
                        }
                        intent.putExtra("pictures",(ArrayList<String>) pictures);
                        intent.putExtra("index", finalM);
                        context.startActivity(intent);
                    }
                });
            }
        }

        // The card's main image is loaded from the third field as a full link.
        Glide.with(context)
                .load(shareImage)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .error(R.drawable.motor)
                .into(holder.shareImg);


        // Tapping the card opens the fourth field in WebViewActivity.
        holder.sharecard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }
        });

        return view;
    }

    /**
     * Converts scaled pixels to pixels with the user's font scale and rounds to nearest; for
     * example, 16sp at scaledDensity 2.0 gives 16*2+0.5 = 32.5, which truncates to 32.
     */
    private int sp2px(float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    //初始化文本布局
    private View initTextMessage(View convertView, MessageBean msg, int position) {
        // Renders a text message as HTML with inline emoticon images, shows send status for the
        // user's own private messages, and decides whether to show a time header from the gap to
        // the previous message.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_for_text, null);
        final TextViewHolder holder = new TextViewHolder(context, friend, view, msg.getFrom().equals(UserBean.getUser(context).getUserCode()));
        if (!msg.getFrom().equals(UserBean.getUser(context).getUserCode())) {
            if (context != null) {
                Glide.with(context)
                        .load("https://img.example/FeedAnnex/" + msg.getHeadImg())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.img);
            }
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWebviewActivity(msg.getFrom());
                }
            });
            // In "Public" chats the peer's display name appears above their bubble; private chats
            // leave it hidden.
            if("Public".equals(msg.getMsgtype())){
                holder.textName.setVisibility(View.VISIBLE);
                holder.textName.setText(msg.getFromName());
            }
        } else {
            // Send-status indicators are driven only for "Private" chats; in any other chat type
            // both the spinner and the failure icon are hidden.
            if("Private".equals(msg.getMsgtype())){//好友聊天类型
                // The send-type code is "0" for in progress (spinner), "1" for delivered (nothing
                // shown), "2" for failed (red mark and tap to retry), and any other value hides
                // both indicators.
                switch (msg.getSendType()){
                    case "0":
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.GONE);
                        break;
                    case "2":
                        holder.sendFail.setVisibility(View.VISIBLE);
                        holder.sendIng.setVisibility(View.GONE);
                        // When the peer has blocked the user, a notice is added under the failed
                        // message.
                        if(("true").equals(msg.getIsPulledBlack())){//是否被拉黑
                            holder.showRemind.setVisibility(View.VISIBLE);
                        }
                        // Retry swaps the failure icon for the spinner, deletes the failed row
                        // from gx_message, then passes the original text and type to
                        // ChatActivity.sendAgain.
                        holder.sendFail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.sendFail.setVisibility(View.GONE);
                                holder.sendIng.setVisibility(View.VISIBLE);
                                deleteMessage(msg.getId(),context);
                                // The resend runs only for non-empty message text.
                                if(msg.getMessage()!=""&&msg.getMessage()!=null && msg.getMessage().length()>0) {
                                    ((ChatActivity) context).sendAgain(msg.getMessage(),msg.getType());
                                }
                            }
                        });
                        break;
                    default:
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.GONE);
                        break;
                }
            }else{
                holder.sendFail.setVisibility(View.GONE);
                holder.sendIng.setVisibility(View.GONE);
            }
        }

        //按HTML解析消息，表情图片按名称取drawable资源
        String msgStr = msg.getMessage().replace("\n", "<br />");
        final String message = msgStr;
        // The raw text is parsed as HTML after newlines become <br /> tags, because HTML parsing
        // would otherwise collapse them. Each <img> tag's src is looked up as a drawable resource
        // name.
        Spanned span = Html.fromHtml(msgStr, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                LogUtils.show("source:"+source);
                // getResourceId returns 0 when no drawable has that name; returning null leaves no
                // inline image in the span.
                int resId = getResourceId(source);
                if (resId == 0) {
                    return null;//没有该名称的表情图片
                }
                Drawable d = context.getResources().getDrawable(resId);
                // Emoticons are drawn at a fixed 65×65 pixels regardless of screen density.
                d.setBounds(0, 0, 65, 65);
                return d;
            }
        }, null);
        holder.txt.setText(span);
        //长按某条消息显示弹窗
        holder.txt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The popup is opened with mode 1 for the user's own messages and 3 for others;
                // the delete handler in showPup tests for 1. The text offered for copying is the
                // string after the <br /> replacement.
                if(!msg.getFrom().equals(UserBean.getUser(context).getUserCode())){
                    showPup(v,message,msg.getId(),3,msg.getDate());
                }else{
                    showPup(v,message,msg.getId(),1,msg.getDate());
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        // Dates are expected in "yyyy-MM-dd HH:mm:ss" form. The substring from length-9 to
        // length-3 takes the space plus hours and minutes; for example, "... 14:05:30" gives "
        // 14:05". A parse failure is logged and the time view keeps its layout state.
        String date = msg.getDate();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = simpleDateFormat.parse(date);
            // The first row has no predecessor. It shows a month and day marker plus time when the
            // message is not from today; when it is from today, the text is still set but the view
            // is hidden.
            if(position == -1){
                if(!isToday(date1)){
                    // Date.getMonth is zero-based, hence the +1; for example, a March message
                    // gives 3 before the month marker.
                    date = (date1.getMonth()+1)+"月"+date1.getDate()+"日 "+date.substring(date.length()-9,date.length()-3);
                    holder.time.setVisibility(View.VISIBLE);
                }else{
                    date = date.substring(date.length()-9,date.length()-3);
                    holder.time.setVisibility(View.GONE);
                }
            }else{
                // Later rows compare against the previous message's timestamp. For example,
                // 10:00:00 followed by 10:16:00 is a 16-minute gap, over the 15-minute limit, so
                // the header is shown; at 10:14:00 it stays hidden.
                Date date2 = simpleDateFormat.parse(getItem(position).getDate());
                if(date1.getTime()-date2.getTime()>15*60*1000){
                    if(!isToday(date1)){
                        date = (date1.getMonth()+1)+"月"+date1.getDate()+"日 "+date.substring(date.length()-9,date.length()-3);
                        holder.time.setVisibility(View.VISIBLE);
                    }else{
                        date = date.substring(date.length()-9,date.length()-3);
                        holder.time.setVisibility(View.VISIBLE);
                    }
                }else{
                    holder.time.setVisibility(View.GONE);
                }
                LogUtils.show("判断是否显示时间:"+date1+"-----"+date2);
            }
            holder.time.setText(date);
        } catch (Exception e) {
            Log.e("exception","MyChatListAdapter.initTextMessage"+e.toString());
        }
        return view;
    }

    /**
     * Formats both the given date and now as year-month-day strings in the default time zone and
     * compares them, so any time on the same calendar day counts as today.
     */
    private boolean isToday(Date date) {//判断是否为今天
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        String s1 = formatter.format(date).toString();
        String s2 = formatter.format(new Date()).toString();
        if(s1.equals(s2)){
            return true;
        }else {
            return false;
        }
    }

    //初始化语音布局
    private View initAudioMessage(View convertView, MessageBean msg, int position) {
        // Renders a voice message: it reads the clip length from a local file or downloads the
        // clip first, sizes the bubble by duration, and toggles playback and the wave animation on
        // tap.
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_for_audio, null);
        final AudioViewHolder holder = new AudioViewHolder(context, friend, view, msg.getFrom().equals(UserBean.getUser(context).getUserCode()));
        if (!msg.getFrom().equals(UserBean.getUser(context).getUserCode())) {
            if (context != null) {
                //设置头像
                Glide.with(context)
                        .load("https://img.example/FeedAnnex/" + msg.getHeadImg())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.img);
            }
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWebviewActivity(msg.getFrom());
                }
            });
            if("Public".equals(msg.getMsgtype())){
                holder.audioName.setVisibility(View.VISIBLE);
                holder.audioName.setText(msg.getFromName());
            }
        } else {
            // Send-status handling matches the text layout, except the retry here resends without
            // checking whether the message text is empty.
            if("Private".equals(msg.getMsgtype())) {//好友聊天类型
                switch (msg.getSendType()){
                    case "0":
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.GONE);
                        break;
                    case "2":
                        holder.sendFail.setVisibility(View.VISIBLE);
                        holder.sendIng.setVisibility(View.GONE);
                        if(("true").equals(msg.getIsPulledBlack())){
                            holder.showRemind.setVisibility(View.VISIBLE);
                        }
                        holder.sendFail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.sendFail.setVisibility(View.GONE);
                                holder.sendIng.setVisibility(View.VISIBLE);
                                deleteMessage(msg.getId(),context);
                                ((ChatActivity) context).sendAgain(msg.getMessage(),msg.getType());
                            }
                        });
                        break;
                    default:
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.GONE);
                        break;
                }
            }else{
                holder.sendFail.setVisibility(View.GONE);
                holder.sendIng.setVisibility(View.GONE);
            }
        }

        // The message is either a full local path containing the app's package name or a bare file
        // name relative to Utils.AUDIOPATH.
        String record = msg.getMessage();
        final File file = new File(Utils.AUDIOPATH + record);
        // The local branch runs for full paths, or for a bare name whose file already exists
        // inside the audio directory. A bare name that resolves outside that directory matches
        // neither branch, so the bubble gets no duration and no tap handler.
        if(record.contains("com.bravetor.kiden")||(file.exists() && isInAudioPath(file))){
            // A throwaway MediaPlayer is prepared only to read the duration and is released right
            // away; playback itself goes through MediaManager.
            MediaPlayer mediaPlayer = new MediaPlayer();
            try {
                if(record.contains("com.bravetor.kiden")){
                    mediaPlayer.setDataSource(record);
                }else{
                    mediaPlayer.setDataSource(Utils.AUDIOPATH + record);
                }
                mediaPlayer.prepare();
            } catch (Exception e) {
                Log.e("exception","DownloadAudioTask.doInBackground"+e.toString());
            }
            // Duration comes back in milliseconds and is truncated to whole seconds, so a
            // 4.8-second clip shows 4 followed by the seconds mark.
            int time = mediaPlayer.getDuration()/1000;
            mediaPlayer.release();
            holder.text.setText(time+"\'");

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.frame.getLayoutParams();
            // Bubble width grows 10 pixels per second from 300 and caps at 500. For example, 5s
            // gives 350, 19s gives 490, and 20s or longer gives 500.
            if(time<20){
                layoutParams.width = 10*time+300;
            }else{
                layoutParams.width = 500;
            }
            holder.frame.setLayoutParams(layoutParams);
            final boolean isMine = msg.getFrom().equals(UserBean.getUser(context).getUserCode());
            // isMine was computed once so the handler knows which direction's animation resource
            // to restore.
            holder.audio.setOnClickListener(new View.OnClickListener() {//点击后的录音动画

                @Override
                public void onClick(View v) {
                    final AnimationDrawable ad = (AnimationDrawable) holder.anim.getBackground();
                    // The bubble's current animation is recorded so later taps on any bubble can
                    // stop it.
                    if (!adList.contains(ad)) {
                        adList.add(ad);
                    }
                    // A second tap on a playing bubble stops it. The background is reset to the
                    // animation resource so the bubble shows its starting frame again, and then
                    // shared playback is stopped and released.
                    if (ad.isRunning()) {
                        ad.stop();
                        if (isMine) {
                            holder.anim.setBackgroundResource(R.drawable.audio_animation_right);
                        } else {
                            holder.anim.setBackgroundResource(R.drawable.audio_animation_left);
                        }
                        MediaManager.stop();
                        MediaManager.release();
                    } else {
                        // Before starting, every recorded animation is stopped so only one bubble
                        // animates; MediaManager is handed the new clip path.
                        for (AnimationDrawable adm : adList) {
                            adm.stop();
                        }
                        ad.start();
                        // Full paths are played as they are, and bare names are resolved under
                        // Utils.AUDIOPATH, the same rule used for the duration read above.
                        MediaManager.playSound(msg.getMessage().contains("com.bravetor.kiden")
                                        ? msg.getMessage() : Utils.AUDIOPATH + msg.getMessage(),
                                new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        ad.stop();
                                        if (isMine) {
                                            holder.anim.setBackgroundResource(R.drawable.audio_animation_right);
                                        } else {
                                            holder.anim.setBackgroundResource(R.drawable.audio_animation_left);
                                        }
                                    }
                                });
                    }
                }
            });

        }else if(isInAudioPath(file)){
            // Reached when a bare name lies inside the audio directory but its file is not on disk
            // yet: the clip is fetched from the chat-message folder on the server into
            // Utils.AUDIOPATH, and the callback then sets duration, width and the tap handler.
            new DownloadAudioTask(
                    "/KD/ChatMessage/",
                    Utils.AUDIOPATH + record, record,
                    new DownloadAudioTask.InitView() {
                        @Override
                        public void initView(long time) {
                            // The task reports milliseconds; for example, 12500 becomes 12 seconds
                            // and a width of 420.
                            int seconds = (int) time /1000;
                            holder.text.setText(seconds+"\'");//第一次显示时间

                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.frame.getLayoutParams();
                            if(seconds<20){
                                layoutParams.width = 10*seconds+300;
                            }else{
                                layoutParams.width = 500;
                            }
                            holder.frame.setLayoutParams(layoutParams);

                            final boolean isMine = msg.getFrom().equals(UserBean.getUser(context).getUserCode());
                            holder.audio.setOnClickListener(new View.OnClickListener() {//点击后的录音动画

                                @Override
                                public void onClick(View v) {
                                    final AnimationDrawable ad = (AnimationDrawable) holder.anim.getBackground();
                                    if (!adList.contains(ad)) {
                                        adList.add(ad);
                                    }
                                    if (ad.isRunning()) {
                                        ad.stop();
                                        if (isMine) {
                                            holder.anim.setBackgroundResource(R.drawable.audio_animation_right);
                                        } else {
                                            holder.anim.setBackgroundResource(R.drawable.audio_animation_left);
                                        }
                                        MediaManager.stop();
                                        MediaManager.release();
                                    } else {
                                        for (AnimationDrawable adm : adList) {
                                            adm.stop();
                                        }
                                        ad.start();
                                        // After a download the clip is always a bare name, so
                                        // playback resolves it under Utils.AUDIOPATH.
                                        MediaManager.playSound(Utils.AUDIOPATH + msg.getMessage(),
                                                new MediaPlayer.OnCompletionListener() {
                                                    @Override
                                                    public void onCompletion(MediaPlayer mp) {
                                                        ad.stop();
                                                        if (isMine) {
                                                            holder.anim.setBackgroundResource(R.drawable.audio_animation_right);
                                                        } else {
                                                            holder.anim.setBackgroundResource(R.drawable.audio_animation_left);
                                                        }
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    }).execute();
        }
        //长按某条消息显示弹窗
        holder.audio.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing a voice bubble opens the same popup, with the stored name or path
                // as the text offered for copying.
                if(!msg.getFrom().equals(UserBean.getUser(context).getUserCode())){
                    showPup(v,record,msg.getId(),3,msg.getDate());
                }else{
                    showPup(v,record,msg.getId(),1,msg.getDate());
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Looks up either the right-hand or left-hand voice views and makes that half visible. The
     * send-status and blocked-notice fields are set only on the right side and stay null for peer
     * messages, which is why the adapter touches them only in its own-message branch.
     */
    final class AudioViewHolder {
        TextView time;

        View audioView;
        ImageView img;
        View anim;
        View audio;
        FrameLayout frame;
        TextView text;
        ImageView sendFail;
        ProgressBar sendIng;
        TextView showRemind;
        TextView audioName;

        public AudioViewHolder(Context context, FriendBean friend, View view, boolean isMine) {
            time = (TextView) view.findViewById(R.id.audio_time);
            if (isMine) {
                audioView = view.findViewById(R.id.audio_right);
                img = (ImageView) view.findViewById(R.id.audio_right_img);
                anim = view.findViewById(R.id.audio_right_anim);
                audio = view.findViewById(R.id.audio_right_audio);
                frame = (FrameLayout) view.findViewById(R.id.audio_right_frame);
                text = (TextView) view.findViewById(R.id.audio_right_text);

                sendFail = (ImageView) view.findViewById(R.id.text_right_exclamation);
                sendIng = (ProgressBar) view.findViewById(R.id.loading_view_progressbar);
                showRemind = (TextView) view.findViewById(R.id.the_audio_pulled_black);

                // The user's own avatar comes from the stored user's head image as given, unlike
                // peer avatars, which get the image-host prefix.
                if (context != null) {
                    Glide.with(context)
                            .load(UserBean.getUser(context).getHeadImg())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.motor)
                            .into(img);
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toWebviewActivity(UserBean.getUser(context).getUserCode());
                    }
                });

            } else {
                audioView = view.findViewById(R.id.audio_left);
                img = (ImageView) view.findViewById(R.id.audio_left_img);
                anim = view.findViewById(R.id.audio_left_anim);
                audio = view.findViewById(R.id.audio_left_audio);
                frame = (FrameLayout) view.findViewById(R.id.audio_left_frame);
                text = (TextView) view.findViewById(R.id.audio_left_text);

                audioName = (TextView) view.findViewById(R.id.audio_name_text);
            }
            audioView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the default display's width and height in pixels through the application context;
     * these stay fixed for the adapter's lifetime even if the screen later rotates.
     */
    private void initWH() {
        WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        width = windowManager.getDefaultDisplay().getWidth();
        height = windowManager.getDefaultDisplay().getHeight();
    }

    //初始化图片布局
    private View initPhotoMessage(View convertView, MessageBean msg, int position) {
        // Declared before the thumbnail block so the finally clause can close it whether or not
        // writing succeeds.
        FileOutputStream out = null;
        View view = LayoutInflater.from(context).inflate(R.layout.chat_view_for_photo, null);
        // One layout serves image (3), video (4) and file (5) messages; the type decides the tap
        // action and what fills the preview.
        final PhotoViewHolder holder = new PhotoViewHolder(context, friend, view, msg.getFrom().equals(UserBean.getUser(context).getUserCode()));
        if (!msg.getFrom().equals(UserBean.getUser(context).getUserCode())) {
            if (context != null) {
                Glide.with(context)
                        .load("https://img.example/FeedAnnex/" + msg.getHeadImg())
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.motor)
                        .into(holder.img);
            }
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toWebviewActivity(msg.getFrom());
                }
            });
            if("Public".equals(msg.getMsgtype())){
                holder.pthotName.setVisibility(View.VISIBLE);
                holder.pthotName.setText(msg.getFromName());
            }
        } else {
            if("Private".equals(msg.getMsgtype())) {//好友聊天类型
                switch (msg.getSendType()) {
                    case "0":
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.VISIBLE);
                        break;
                    case "1":
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.GONE);
                        break;
                    case "2":
                        holder.sendFail.setVisibility(View.VISIBLE);
                        holder.sendIng.setVisibility(View.GONE);
                        if (("true").equals(msg.getIsPulledBlack())) {
                            holder.showRemind.setVisibility(View.VISIBLE);
                        }
                        holder.sendFail.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                holder.sendFail.setVisibility(View.GONE);
                                holder.sendIng.setVisibility(View.VISIBLE);
                                deleteMessage(msg.getId(), context);
                                if(msg.getMessage()!=""&&msg.getMessage()!=null && msg.getMessage().length()>0) {
                                    ((ChatActivity) context).sendAgain(msg.getMessage(), msg.getType());
                                }
                            }
                        });
                        break;
                    default:
                        holder.sendFail.setVisibility(View.GONE);
                        holder.sendIng.setVisibility(View.GONE);
                        break;
                }
            }else{
                holder.sendFail.setVisibility(View.GONE);
                holder.sendIng.setVisibility(View.GONE);
            }

        }

        // The raw message is an image or video name, a local path, or a file name, depending on
        // the type.
        final String message = msg.getMessage();
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Videos play from the server's chat-message folder plus the message name, so
                // playback always streams and does not use any local copy.
                if ("4".equals(msg.getType())) {//视频
                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                    intent.putExtra("path", IServerAddress.IMAGEPATH +"/KD/ChatMessage/" + message);
                    context.startActivity(intent);
                } else if ("3".equals(msg.getType())) {//图片
                    Intent intent2 = new Intent(context,ShowPhotoActivity.class);
                    intent2.putStringArrayListExtra("photolist",photolist);
                    // indexOf returns -1 when the id is not in IDlist, and that value is passed
                    // through as the start position.
                    intent2.putExtra("position",IDlist.indexOf(msg.getId()));
                    context.startActivity(intent2);
                }else if("5".equals(msg.getType())){//文件
                    // Files are opened only from Utils.AUDIOPATH. A missing file, or a name that
                    // resolves outside that directory, shows a toast that the file is missing or
                    // still downloading.
                    String filePath = Utils.AUDIOPATH+message;
                    File file = new File(filePath);
                    if(!file.exists() || !isInAudioPath(file)){
                        LogUtils.toast(context, "文件不存在或正在下载中");
                    }else{
                        // The extension is the text after the last dot, lower-cased; for example,
                        // "Report.PDF" gives "pdf". A name with no dot yields the whole name,
                        // which matches nothing and falls back to the wildcard type.
                        String end = file.getName().substring(file.getName().lastIndexOf(".") + 1,file.getName().length()).toLowerCase(Locale.getDefault());
                        String type = "";
                        if("apk".equals(end)){
                            type = DATA_TYPE_APK;
                        }else if("html".equals(end) || "htm".equals(end)){
                            type = DATA_TYPE_HTML;
                        }else if("ppt".equals(end)){
                            type = DATA_TYPE_PPT;
                        }else if("xls".equals(end)){
                            type = DATA_TYPE_EXCEL;
                        }else if("doc".equals(end)){
                            type = DATA_TYPE_WORD;
                        }else if("pdf".equals(end)){
                            type = DATA_TYPE_PDF;
                        }else if("chm".equals(end)){
                            type = DATA_TYPE_CHM;
                        }else if("txt".equals(end)){
                            type = DATA_TYPE_TXT;
                        }else{
                            type = DATA_TYPE_ALL;
                        }
                        Uri path = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            path = FileProvider.getUriForFile(context,
                                    "com.bravetor.kiden.provider", file);
                        }else{
                            path = Uri.fromFile(file);
                        }
                        Intent intent3 = new Intent(Intent.ACTION_VIEW);
                        intent3.setDataAndType(path, type);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The read grant lets the receiving viewer open the content URI.
                        intent3.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(intent3);
                    }
                }
            }
        });


        // Video rows show the play overlay and use a thumbnail stored next to the video's local
        // name.
        if ("4".equals(msg.getType())) {//视频
            holder.play.setVisibility(View.VISIBLE);
            //视频缩略图路径，不存在时从视频取帧生成
            String videoThumbBitPath = message.substring(0, message.length() - 4) + ".png";
            // The thumbnail name drops the last four characters and appends ".png", which assumes
            // a three-letter extension; for example, "clip.mp4" becomes "clip.png". The name is
            // placed under Utils.AUDIOPATH unless it already contains that path.
            String media;
            if(!videoThumbBitPath.contains(Utils.AUDIOPATH)){
                media = Utils.AUDIOPATH+videoThumbBitPath;
            }else{
                media = videoThumbBitPath;
            }
            File thumbnailFile = new File(media);
            // A thumbnail is generated only when it is missing and its path resolves inside the
            // audio directory. This runs synchronously while the row is built, including the
            // remote read below.
            if (!thumbnailFile.exists() && isInAudioPath(thumbnailFile)) {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                try {
                    // Bare names are read from the server's chat-message folder with an empty
                    // header map. Local paths are used only if the file exists; otherwise the
                    // retriever has no source and the frame call fails into the catch.
                    if (!message.contains(Utils.AUDIOPATH)) {
                        mmr.setDataSource(IServerAddress.IMAGEPATH +"/KD/ChatMessage/" + message, new HashMap<String, String>());
                    } else {
                        File videoFile = new File(message);
                        if (videoFile.exists()) {
                            mmr.setDataSource(message);
                        }
                    }
                    // 取得视频的一帧
                    Bitmap bitmap = mmr.getFrameAtTime();
                    // The frame is written as a JPEG at quality 10 into the thumbnail path,
                    // keeping the cached file small.
                    thumbnailFile.createNewFile();
                    out = new FileOutputStream(thumbnailFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 10, out);
                } catch (Exception e) {
                    Log.e("exception","MyChatListAdapter.initPhotoMessage"+e.toString());
                } finally {
                    // The stream is closed in finally so a failed frame grab or write does not
                    // leave the file handle open.
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        Log.e("exception","MyChatListAdapter.initPhotoMessage"+e.toString());
                    }
                }
                // Releasing the retriever is kept outside the first try so it runs even after a
                // failed extraction; its IOException is only logged.
                try {
                    mmr.release();
                } catch (IOException e) {
                    Log.e("exception","MyChatListAdapter.initPhotoMessage"+e.toString());
                }
            }

            // The thumbnail is loaded from the local path and sized by loadIntoFitWidth; if it
            // could not be made, Glide shows the failure drawable.
            loadIntoFitWidth(context, null, media, R.drawable.loader_fail, holder.photo, null);

        } else if ("3".equals(msg.getType())) {//图片

            // Image messages whose text contains the app's external cache directory are local
            // files just sent; anything else is a name on the server's chat-message folder.
            if(!msg.getMessage().contains(context.getExternalCacheDir().getAbsolutePath())){
                loadIntoFitWidth(context, null, IServerAddress.IMAGEPATH +"/KD/ChatMessage/"+msg.getMessage(), R.drawable.loader_fail, holder.photo, null);
            }else{
                loadIntoFitWidth(context, null, msg.getMessage(), R.drawable.loader_fail, holder.photo, null);
            }
        } else if ("5".equals(msg.getType()) && isInAudioPath(new File(Utils.AUDIOPATH + message))) {//文件

            // File messages whose local name stays inside the audio directory are downloaded into
            // Utils.AUDIOPATH, and a type icon replaces the preview once the task reports back.
            new DownloadFileTask(
                    "/KD/ChatMessage/",
                    Utils.AUDIOPATH + message, message,
                    new DownloadFileTask.InitView() {
                        @Override
                        public void initView() {
                            // The icon is picked by the name's ending ("txt", "pdf", "doc" or
                            // "excel"), and anything else keeps the failure drawable.
                            int resid = R.drawable.loader_fail;
                            if(msg.getMessage().endsWith("txt")){
                                resid = R.drawable.txtfile;
                            }else if(msg.getMessage().endsWith("pdf")){
                                resid = R.drawable.pdffile;
                            }else if(msg.getMessage().endsWith("doc")){
                                resid = R.drawable.docfile;
                            }else if(msg.getMessage().endsWith("excel")){
                                resid = R.drawable.excelfile;
                            }
                            if (context != null) {
                                Glide.with(context)
                                .load(resid)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .error(R.drawable.loader_fail)
                                .into(holder.photo);
                            }
                        }
            }).execute();
        }

        //长按某条消息显示弹窗
        holder.photo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long-pressing the preview opens the popup in mode 1 for own messages or 3 for
                // others, with the raw message text for copying.
                if(!msg.getFrom().equals(UserBean.getUser(context).getUserCode())){
                    showPup(v,message,msg.getId(),3,msg.getDate());
                }else{
                    showPup(v,message,msg.getId(),1,msg.getDate());
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Shows the right-hand or left-hand media half. The send-status, blocked-notice and own-avatar
     * setup exist only on the right side; the sender-name label exists only on the left.
     */
    final class PhotoViewHolder {
        TextView time;

        ImageView img;
        ImageView photo;
        ImageView play;
        ImageView sendFail;
        ProgressBar sendIng;
        TextView showRemind;
        TextView pthotName;

        PhotoViewHolder(Context context, FriendBean friend, View view, boolean isMine) {
            time = (TextView) view.findViewById(R.id.photo_time);

            if (isMine) {
                view.findViewById(R.id.photo_right).setVisibility(View.VISIBLE);
                img = (ImageView) view.findViewById(R.id.photo_right_img);
                photo = (ImageView) view.findViewById(R.id.photo_right_photo);
                play = (ImageView) view.findViewById(R.id.photo_right_play);
                sendFail = (ImageView) view.findViewById(R.id.photo_right_exclamation);
                sendIng = (ProgressBar) view.findViewById(R.id.photo_loading_progressbar);
                showRemind = (TextView) view.findViewById(R.id.the_photo_pulled_black);
                if (context != null) {
                    Glide.with(context)
                            .load(UserBean.getUser(context).getHeadImg())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.motor)
                            .into(img);
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toWebviewActivity(UserBean.getUser(context).getUserCode());
                    }
                });
            } else {
                view.findViewById(R.id.photo_left).setVisibility(View.VISIBLE);
                img = (ImageView) view.findViewById(R.id.photo_left_img);
                photo = (ImageView) view.findViewById(R.id.photo_left_photo);
                play = (ImageView) view.findViewById(R.id.photo_left_play);
                pthotName = (TextView) view.findViewById(R.id.photo_name_text);
            }
        }
    }

    /**
     * Picks the right-hand or left-hand contact card views, loads the user's own avatar on the
     * right side, and makes the chosen card visible.
     */
    final class ContactHolder {
        TextView time;

        View card;
        TextView shareName;
        TextView contactsSight;
        ImageView headImg;
        ImageView shareImg;

        ContactHolder(Context context, FriendBean friend, View view, boolean isMine) {
            time = (TextView) view.findViewById(R.id.contacts_time);

            if (isMine) {
                card = view.findViewById(R.id.contacts_right);
                shareName = (TextView) view.findViewById(R.id.contacts_right_name);
                contactsSight = (TextView) view.findViewById(R.id.contacts_sight_right);
                headImg = (ImageView) view.findViewById(R.id.contacts_right_img);
                shareImg = (ImageView) view.findViewById(R.id.consult_contacts_right);

                if (context != null) {
                    Glide.with(context)
                            .load(UserBean.getUser(context).getHeadImg())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.motor)
                            .into(headImg);
                }
                headImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toWebviewActivity(UserBean.getUser(context).getUserCode());
                    }
                });
            } else {
                card = view.findViewById(R.id.contacts_left);
                shareName = (TextView) view.findViewById(R.id.contacts_left_name);
                contactsSight = (TextView) view.findViewById(R.id.contacts_sight_left);
                headImg = (ImageView) view.findViewById(R.id.contacts_left_img);
                shareImg = (ImageView) view.findViewById(R.id.consult_contacts_left);
            }
            card.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the right-hand or left-hand shared-post views, including three thumbnail slots and
     * their strip, and makes the chosen card visible; only the right side loads the user's own
     * avatar.
     */
    final class ShareCardHolder {
        TextView time;

        View sharecard;
        TextView shareName;
        TextView descript;
        ImageView headImg;
        ImageView img1;
        ImageView img2;
        ImageView img3;
        View linear;
        ImageView shareImg;

        ShareCardHolder(Context context, FriendBean friend, View view, boolean isMine) {
            time = (TextView) view.findViewById(R.id.contacts_time);

            if (isMine) {
                sharecard = view.findViewById(R.id.showcard_right);
                shareName = (TextView) view.findViewById(R.id.the_showcard_name_right);
                descript = (TextView) view.findViewById(R.id.showcard_sight_right);
                headImg = (ImageView) view.findViewById(R.id.showcard_right_img);
                img1 = (ImageView) view.findViewById(R.id.shareImgright1);
                img2 = (ImageView) view.findViewById(R.id.shareImgright2);
                img3 = (ImageView) view.findViewById(R.id.shareImgright3);
                linear = view.findViewById(R.id.sharecard_pic_view_right);
                shareImg = (ImageView) view.findViewById(R.id.consult_showcard_right);

                if (context != null) {
                    Glide.with(context)
                            .load(UserBean.getUser(context).getHeadImg())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.motor)
                            .into(headImg);
                }
                headImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toWebviewActivity(UserBean.getUser(context).getUserCode());
                    }
                });
            } else {
                sharecard = view.findViewById(R.id.showcard_left);
                shareName = (TextView) view.findViewById(R.id.the_showcard_name_left);
                descript = (TextView) view.findViewById(R.id.showcard_sight_left);
                headImg = (ImageView) view.findViewById(R.id.showcard_left_img);
                img1 = (ImageView) view.findViewById(R.id.shareImgleft1);
                img2 = (ImageView) view.findViewById(R.id.shareImgleft2);
                img3 = (ImageView) view.findViewById(R.id.shareImgleft3);
                linear = view.findViewById(R.id.sharecard_pic_view_left);
                shareImg = (ImageView) view.findViewById(R.id.consult_showcard_left);
            }
            sharecard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the right-hand or left-hand goods card views and makes that card visible; the goods
     * image view is looked up but not filled by initGoodOrOrder.
     */
    final class GoodViewHolder{
        TextView time;

        View goodView;
        TextView price;
        TextView descript;
        ImageView headImg;
        ImageView goodImg;

        GoodViewHolder(Context context,FriendBean friend,View view,boolean isMine){
            time = (TextView) view.findViewById(R.id.good_time);

            if (isMine) {
                goodView = view.findViewById(R.id.good_right);
                descript = (TextView) view.findViewById(R.id.descript_right);
                price = (TextView) view.findViewById(R.id.goods_price_right);
                headImg = (ImageView) view.findViewById(R.id.good_right_img);
                goodImg = (ImageView)view.findViewById(R.id.consult_goods_right);

                if (context != null) {
                    Glide.with(context)
                            .load(UserBean.getUser(context).getHeadImg())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.motor)
                            .into(headImg);
                }
                headImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toWebviewActivity(UserBean.getUser(context).getUserCode());
                    }
                });
            } else {
                goodView = view.findViewById(R.id.good_left);
                descript = (TextView) view.findViewById(R.id.descript_left);
                price = (TextView) view.findViewById(R.id.goods_price_left);
                headImg = (ImageView) view.findViewById(R.id.good_left_img);
                goodImg = (ImageView)view.findViewById(R.id.consult_goods_left);
            }
            goodView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Reveals the right-hand or left-hand text bubble. Send-status views and the blocked notice
     * exist only on the right side; the sender-name label exists only on the left.
     */
    final class TextViewHolder {
        TextView time;

        ImageView img;
        TextView txt;
        ImageView sendFail;
        ProgressBar sendIng;
        TextView showRemind;
        TextView textName;

        TextViewHolder(Context context, FriendBean friend, View view, boolean isMine) {
            time = (TextView) view.findViewById(R.id.text_time);

            if (isMine) {
                view.findViewById(R.id.text_right).setVisibility(View.VISIBLE);
                img = (ImageView) view.findViewById(R.id.text_right_img);
                txt = (TextView) view.findViewById(R.id.text_right_text);
                sendFail = (ImageView) view.findViewById(R.id.text_right_exclamation);
                sendIng = (ProgressBar) view.findViewById(R.id.loading_view_progressbar);
                showRemind = (TextView) view.findViewById(R.id.the_text_pulled_black);
                if (context != null) {
                    Glide.with(context)
                            .load(UserBean.getUser(context).getHeadImg())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.motor)
                            .into(img);
                }
                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toWebviewActivity(UserBean.getUser(context).getUserCode());
                    }
                });
            } else {
                view.findViewById(R.id.text_left).setVisibility(View.VISIBLE);
                img = (ImageView) view.findViewById(R.id.text_left_img);
                txt = (TextView) view.findViewById(R.id.text_left_text);
                textName = (TextView) view.findViewById(R.id.text_name_text);
            }
        }
    }

    /**
     * Resolves both paths to canonical form, so ".." segments and links are followed, then accepts
     * the directory itself or anything below it. For example, "<base>/a.amr" passes, while
     * "<base>2/a.amr" fails because the separator must follow base, and "<base>/../x" fails once
     * resolved. Any IOException counts as outside.
     */
    private static boolean isInAudioPath(File file) {
        try {
            String base = new File(Utils.AUDIOPATH).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Looks up a static field of that name on R.drawable by reflection and parses its value as the
     * resource id; an unknown name or any other failure is logged and yields 0, which callers
     * treat as no drawable.
     */
    protected int getResourceId(String name) {
        try {
            Field field = R.drawable.class.getField(name);
            return Integer.parseInt(field.get(null).toString());
        } catch (Exception e) {
            Log.e("exception","MyChatListAdapter.getResourceId"+e.toString());
        }
        return 0;
    }

    /**
     * Sleeps one second on the calling thread, then polls GetMessageTask.queryMessageMaxID on a
     * new thread every 500 ms until it returns non-null, and posts a getChatMessage request for
     * the current user.
     */
    private void selectBackServer(final String maxid) {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<BasicNameValuePair> data = new ArrayList<BasicNameValuePair>();
                try {
                    String maxiddata = GetMessageTask.queryMessageMaxID();
                    while (maxiddata == null){
                        Thread.sleep(500);
                        maxiddata = GetMessageTask.queryMessageMaxID();
                    }
                    try {
                        // The larger of the queried id and the one stored under "userinfo"/"maxid"
                        // is sent; for example, stored 120 and queried 100 sends 120, while
                        // queried 130 sends 130 and stores it. If either value fails to parse, the
                        // queried value is stored and sent.
                        String currentMaxId = SpUtils.get(context, "userinfo", "maxid");
                        long maxIdL = Long.parseLong(maxiddata);
                        long currentMaxIdL = Long.parseLong(currentMaxId);
                        if(currentMaxIdL>maxIdL){
                            maxiddata = currentMaxId;
                        }else{
                            SpUtils.set(context, "userinfo", "maxid", maxiddata);
                        }
                    } catch (Exception e){
                        SpUtils.set(context, "userinfo", "maxid", maxiddata);
                        Log.e("exception","GetMessageTask.doInBackground"+e.toString());
                    }
                    data.add(new BasicNameValuePair("method", "getChatMessage"));
                    data.add(new BasicNameValuePair("usercode", UserBean.getUser(context).getUserCode()));
                    data.add(new BasicNameValuePair("maxid", maxiddata));
                    LogUtils.show("maxid=" + maxiddata);
                } catch (Exception e) {
                    Log.e("exception","GetMessageTask.doInBackground"+e.toString());
                }
                // The post is made even when building the parameters failed, with whatever pairs
                // were added before the exception.
                HttpConnectHelper.postQuest(IServerAddress.CHAT_SERVER, data);
            }
        }).start();
    }

    /**
     * Loads an image as a bitmap and, once it arrives, resizes the target view from the screen
     * size by orientation. Returning false from both listener methods lets Glide go on to show the
     * bitmap or the error drawable.
     */
    private void loadIntoFitWidth(Context context, final ImageView playVideoView, final String imgUlr, final int loadIconId, final ImageView imgView, final String type) {
        if(context!=null){
            Glide.with(context).load(imgUlr)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(new RequestListener<String, Bitmap>() {
                        @Override
                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                            if (imgView == null) {
                                return false;
                            }
                            // FIT_XY stretches the bitmap to the box set below, ignoring its own
                            // aspect ratio.
                            if (imgView.getScaleType() != ImageView.ScaleType.FIT_XY) {
                                imgView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            // Landscape bitmaps (wider than tall) get 23% of the screen height as
                            // width and 25% of the screen width as height; portrait or square ones
                            // get the reverse. On a 1080×1920 screen that is 441×270 or 270×441.
                            ViewGroup.LayoutParams params = imgView.getLayoutParams();
                            //按屏幕尺寸设置图片宽高
                            if(resource.getWidth()>resource.getHeight()){
                                params.width = (int) (height * .23);
                                params.height = (int) (width * .25);
                            }else{
                                params.width = (int) (width * .25);
                                params.height = (int) (height * .23);
                            }

                            // When a play overlay view is supplied, it is offset by the box width
                            // divided by 2.5, from the left for "LEFT" and from the right
                            // otherwise; for example, a width of 441 gives 176.
                            if(playVideoView!=null){
                                ViewGroup.LayoutParams playParams = playVideoView.getLayoutParams();

                                if("LEFT".equals(type)){
                                    ((ViewGroup.MarginLayoutParams) playParams).setMargins((int)(params.width/2.5),0,0,0);
                                }else{
                                    ((ViewGroup.MarginLayoutParams) playParams).setMargins(0,0,(int)(params.width/2.5),0);
                                }
                                playVideoView.setLayoutParams(playParams);
                            }

                            imgView.setLayoutParams(params);
                            return false;
                        }
                    })
                    .placeholder(loadIconId)
                    .error(loadIconId)
                    .into(imgView);
        }

    }

    /**
     * Opens the message action popup centred in the window. num is 1 for the user's own messages
     * and 3 for others; it is passed to the popup and decides which delete flag is sent.
     */
    private void showPup(View v,final String message,final String id, final int num,final String time) {
        popupwidow = new DelChatMsgPopupWindow(context,num);
        // An empty bitmap background is set along with outside touch, which lets a touch outside
        // the popup dismiss it.
        BitmapDrawable dw = new BitmapDrawable();
        popupwidow.setBackgroundDrawable(dw);
        popupwidow.setOutsideTouchable(true);
        int[] location = new int[2];
        // 获得控件在窗口中的位置（x,y）
        v.getLocationInWindow(location);
        popupwidow.showAtLocation(v, Gravity.CENTER,0,0);

        //撤回的点击事件
        popupwidow.getToBack().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date date = simpleDateFormat.parse(time);
                    // Recall is allowed only within two minutes of the message's timestamp; for
                    // example, sent 90 seconds ago it calls ChatActivity.senBackMsg, and after 121
                    // seconds it shows a timeout toast. An unparsable timestamp skips both and
                    // just closes the popup.
                    if(new Date().getTime() - date.getTime() <= 2*60*1000){
                        ((ChatActivity)context).senBackMsg(id);
                    }else{
                        Toast.makeText(context, "撤回时间超时~_~", Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                popupwidow.dismiss();
            }
        });

        //删除的点击事件
        popupwidow.getToDelete().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Own messages (mode 1) are deleted with the flag "true" and peer messages with
                // "false"; the flag's meaning is handled in ChatActivity.
                if(num==1){
                    ((ChatActivity)context).deleteMsg(id,"true");
                }else{
                    ((ChatActivity)context).deleteMsg(id,"false");
                }
                popupwidow.dismiss();
            }
        });

        // The dynamic and share buttons only close the popup.
        popupwidow.getToDynamic().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwidow.dismiss();
            }
        });

        //转发的点击事件
        popupwidow.getToShare().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupwidow.dismiss();
            }
        });

        //复制的点击事件
        popupwidow.getToCopy().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the text-package clipboard manager to put the plain message string on the
                // clipboard.
                ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setText(message);//将内容放入剪贴板
                Toast.makeText(context, "复制成功~_~", Toast.LENGTH_SHORT).show();
                popupwidow.dismiss();
            }
        });
    }

    /**
     * Removes one row from gx_message by id through a bound argument, so quotes in the id cannot
     * alter the statement. The database is closed in finally even if the delete throws.
     */
    public void deleteMessage(String id,Context context) {//删除消息
        new SqliteOpen();
        SQLiteDatabase database = SqliteOpen.openDatabase(context);
        String sql = "delete from gx_message where id=?";
        try {
            database.execSQL(sql, new Object[]{id});
        } catch (Exception e) {
            Log.e("exception", "MyChatListAdapter.deleteMessage: "+ e.toString());
        }finally{
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Marks a stored message as failed by setting sendType to '2', the value the row builders
     * render as a failure icon with tap-to-retry.
     */
    public void updateSendType(String id,Context context) {//标记消息发送失败
        new SqliteOpen();
        SQLiteDatabase database = SqliteOpen.openDatabase(context);
        String sql = "update gx_message set sendType = '2' where id=?";
        try {
            database.execSQL(sql, new Object[]{id});
        } catch (Exception e) {
            Log.e("exception", "MyChatListAdapter.deleteMessage: "+ e.toString());
        }finally{
            if (database != null) {
                database.close();
            }
        }
    }

    /**
     * Opens the user profile page for the given user code in WebViewActivity, built from the
     * server address plus the user info path.
     */
    private void toWebviewActivity(String usercode) {
        Intent intent = new Intent(context,WebViewActivity.class);
        intent.putExtra("url", IServerAddress.SERVER_ADDRESS+"/Friends/userinfo.html?usercode="+usercode);
        context.startActivity(intent);
    }

}
