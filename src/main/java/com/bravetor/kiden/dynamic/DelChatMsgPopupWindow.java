/*
 * Builds a focusable popup menu from one layout that holds every action, then hides the actions
 * that do not apply to the mode passed in. The constructor inflates the layout, sizes the window
 * to its content, looks up each TextView and last calls visiView. Callers get the views through
 * the getters to attach click handlers and must show the window themselves; the class never shows
 * it.
 */
package com.bravetor.kiden.dynamic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravetor.kiden.R;

/**
 * 聊天删除消息弹框
 */
@SuppressLint("InflateParams")
public class DelChatMsgPopupWindow extends PopupWindow {
    /**
     * Mode 1 keeps the to* set except complain, mode 2 keeps the first four views, and mode 3
     * keeps toDynamic, toCopy, toDelete, toShare and complain.
     */
    private TextView delView, mCopyView, mSendView, mShareCon, toDynamic,
            toCopy, toDelete, toBack, toShare, complain;
    private View line2;

    /**
     * 1,聊天页面的长按弹窗 2,动态里面的信息弹窗 3,微信转发
     */
    public DelChatMsgPopupWindow(Context mContext, final int i) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.frm_chat_deletemsg_popupwindow,
                null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        update();
        line2 = view.findViewById(R.id.line2);
        delView = (TextView) view.findViewById(R.id.del_chatmsg_textview);
        mCopyView = (TextView) view.findViewById(R.id.copy);
        mSendView = (TextView) view.findViewById(R.id.send);
        mShareCon = (TextView) view.findViewById(R.id.to_concerned_share);
        toDynamic = (TextView) view.findViewById(R.id.to_dynamic);
        toCopy = (TextView) view.findViewById(R.id.to_copy);
        toDelete = (TextView) view.findViewById(R.id.to_delete);
        toBack = (TextView) view.findViewById(R.id.to_back);
        toShare = (TextView) view.findViewById(R.id.to_share);
        complain = (TextView) view.findViewById(R.id.to_complain);
        // Must run after every findViewById above, because visiView hides the views those fields
        // hold.
        visiView(view, i);
    }

    /**
     * 显示隐藏信息
     */
    private void visiView(View view, int i) {
        // A mode other than 1, 2 or 3 leaves every action and divider visible.
        if (i == 1) {// 不是本人的聊天信息显示(转发,收藏)信息
            delView.setVisibility(View.GONE);
            mCopyView.setVisibility(View.GONE);
            mSendView.setVisibility(View.GONE);
            mShareCon.setVisibility(View.GONE);
            complain.setVisibility(View.GONE);
            view.findViewById(R.id.line1).setVisibility(View.GONE);
            view.findViewById(R.id.line2).setVisibility(View.GONE);
            view.findViewById(R.id.line3).setVisibility(View.GONE);
            view.findViewById(R.id.line4).setVisibility(View.GONE);
            view.findViewById(R.id.line9).setVisibility(View.GONE);
        } else if (i == 2) {
            toDynamic.setVisibility(View.GONE);
            toCopy.setVisibility(View.GONE);
            toDelete.setVisibility(View.GONE);
            toBack.setVisibility(View.GONE);
            toShare.setVisibility(View.GONE);
            complain.setVisibility(View.GONE);
            view.findViewById(R.id.line4).setVisibility(View.GONE);
            view.findViewById(R.id.line5).setVisibility(View.GONE);
            view.findViewById(R.id.line6).setVisibility(View.GONE);
            view.findViewById(R.id.line7).setVisibility(View.GONE);
            view.findViewById(R.id.line8).setVisibility(View.GONE);
            view.findViewById(R.id.line9).setVisibility(View.GONE);
        } else if (3 == i) {
            toBack.setVisibility(View.GONE);

            delView.setVisibility(View.GONE);// 删除
            mCopyView.setVisibility(View.GONE);// 复制
            mSendView.setVisibility(View.GONE);// 转发
            mShareCon.setVisibility(View.GONE);// 关注
            line2.setVisibility(View.GONE);
            view.findViewById(R.id.line1).setVisibility(View.GONE);
            view.findViewById(R.id.line2).setVisibility(View.GONE);
            view.findViewById(R.id.line3).setVisibility(View.GONE);
            view.findViewById(R.id.line4).setVisibility(View.GONE);
            view.findViewById(R.id.line6).setVisibility(View.GONE);
        }
    }

    /**
     * A getter can return a view that is hidden in the current mode; complain and the dividers
     * have no getter.
     */
    public TextView getDelTextView() {
        return delView;
    }

    public TextView getmCopyView() {
        return mCopyView;
    }

    public TextView getSendView() {
        return mSendView;
    }

    public TextView getShareCon() {
        return mShareCon;
    }

    public TextView getToDynamic() {
        return toDynamic;
    }

    public TextView getToDelete() {
        return toDelete;
    }

    public TextView getToCopy() {
        return toCopy;
    }

    public TextView getToShare() {
        return toShare;
    }

    public TextView getToBack() {
        return toBack;
    }
}
