/*
 * Lets the user pick friend-list filters: sex, one of four time options, an age range and a
 * has-car switch. Each pick is written at once into the shared FilterBean instance. The picked
 * option gets the highlight text color and the others in its group are reset to gray. initView
 * inflates the layout into a second AlertDialog that is shown and dismissed together with this
 * one, and initData then marks the current FilterBean values. OK dismisses and asks the owning
 * FriendsFragment to update; Cancel only dismisses, so edits already stored in FilterBean stay.
 */
package com.bravetor.kiden.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.bravetor.kiden.R;
import com.bravetor.kiden.bean.FilterBean;
import com.bravetor.kiden.fragment.FriendsFragment;

public class SelectDialog extends AlertDialog implements View.OnClickListener {
    private TextView sexAll,sexMan,sexWoman;
    private TextView timeA,timeB,timeC,timeD;
    private TextView age;
    private Switch hascar;
    private ChooseAgeView chooseage;
    private TextView tvCancel,tvOk;
    private AlertDialog dialog = null;
    private Builder builder;
    private View view;
    private FriendsFragment fragment;
    /**
     * The fragment must be a FriendsFragment, or the cast throws ClassCastException.
     */
    public SelectDialog(Context context,Fragment fragment) {
        super(context);
        initView(context);
        initData();
        this.fragment = (FriendsFragment)fragment;
    }

    /**
     * Sex codes are 0 for woman, 1 for man and 2 for all; time codes 1 to 4 map to timeA to timeD.
     * Any other code leaves its whole group gray.
     */
    private void initData() {
        FilterBean bean = FilterBean.newInstance();
        removeSexColor();
        removeTimeColor();
        switch (bean.getSex()){
            case 0:
                sexWoman.setTextColor(Color.parseColor("#000099"));
                break;
            case 1:
                sexMan.setTextColor(Color.parseColor("#000099"));
                break;
            case 2:
                sexAll.setTextColor(Color.parseColor("#000099"));
                break;
        }
       switch (bean.getTime()){
           case  1:
               timeA.setTextColor(Color.parseColor("#000099"));
               break;
           case 2:
               timeB.setTextColor(Color.parseColor("#000099"));
               break;
           case 3:
               timeC.setTextColor(Color.parseColor("#000099"));
               break;
           case 4:
               timeD.setTextColor(Color.parseColor("#000099"));
               break;
       }
        // The switch listener is already attached, so if this changes the switch state, the
        // listener writes the same value back into FilterBean.
        hascar.setChecked(bean.isHasCar());
    }

    private void initView(Context context) {
        builder = new Builder(context);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_select,null);
        tvCancel = (TextView) view.findViewById(R.id.btn_select_cancel);
        tvOk = (TextView)view.findViewById(R.id.btn_select_ok);
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        sexAll =(TextView)view.findViewById(R.id.dialog_sex_all);
        sexMan =(TextView)view.findViewById(R.id.dialog_sex_man);
        sexWoman =(TextView)view.findViewById(R.id.dialog_sex_woman);
        timeA = (TextView)view.findViewById(R.id.dialog_time_a);
        timeB = (TextView)view.findViewById(R.id.dialog_time_b);
        timeC = (TextView)view.findViewById(R.id.dialog_time_c);
        timeD =(TextView)view.findViewById(R.id.dialog_time_d);
        age =(TextView)view.findViewById(R.id.dialog_age);
        // An age span of 22, the full 18 to 40 range, shows the label 全部; any other span shows
        // "(low-up)".
        if(FilterBean.newInstance().getUpAge()- FilterBean.newInstance().getLowAge()==22)
             age.setText("全部");
        else
             age.setText("("+ FilterBean.newInstance().getLowAge()+"-"+ FilterBean.newInstance().getUpAge()+")");
        hascar = (Switch) view.findViewById(R.id.dialog_hascar);
        chooseage = (ChooseAgeView)view.findViewById(R.id.dialog_chooseage);
        sexAll.setOnClickListener(this);
        sexMan.setOnClickListener(this);
        sexWoman.setOnClickListener(this);
        timeA.setOnClickListener(this);
        timeB.setOnClickListener(this);
        timeC.setOnClickListener(this);
        timeD.setOnClickListener(this);
        hascar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Written as soon as the switch is toggled, not when OK is pressed.
                FilterBean.newInstance().setHasCar(isChecked);//设置过滤查询器是否带车

            }
        });
        chooseage.setOnChangeListener(new ChooseAgeView.OnChangeListener() {
            @Override
            public void change(float leftStart, float leftEnd, float rightStart, float rightEnd, float max) {
                initAge(leftStart,leftEnd,rightStart,rightEnd,max);
            }
        });
        // The layout lives in a separate dialog built here. show() and dismiss() drive it
        // alongside this one; cancelling it (back key) closes this one too.
        builder.setView(view);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                SelectDialog.this.dismiss();
            }
        });
        dialog = builder.create();
    }

    /**
     * per is the pixel width of one year across the 22-year range. low counts whole years of
     * left-handle travel up from 18, and up counts whole years of right-handle travel down from
     * 40, with casts truncating. For example, max 440 gives per 20. A left travel of 45 gives low
     * 18+2=20. A right travel of 100 gives up 40-5=35, shown as "(20-35)".
     */
    private void initAge(float leftStart, float leftEnd, float rightStart, float rightEnd,float max) {//年龄选择变化时调用，根据宽度的变化更新年龄
        float per = max/22;
        int low = 18+(int)((leftEnd-leftStart)/per);
        int up = 40-(int)((rightStart-rightEnd)/per);
        if(low==18&& up==40)
            age.setText("全部");
        else
            age.setText("("+low+"-"+up+")");

        FilterBean.newInstance().setLowAge(low);
        FilterBean.newInstance().setUpAge(up);
    }
    @Override
    public void show() {
        super.show();
        // The dialog built once in initView is shown again on each call, so its view keeps one
        // parent. dismiss() closes it.
        dialog.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Guards against dismiss running before initView has created the inner dialog.
        if(dialog!=null){
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_select_cancel://取消，关闭dialog
                // Closes without undoing anything; choices already made stay stored in FilterBean.
                this.dismiss();
                break;
            case R.id.btn_select_ok://确定，更新查询,关闭dialog
                this.dismiss();
                // Runs after both dialogs are closed; the filter values were stored as each was
                // chosen.
                fragment.update();
                break;
            case R.id.dialog_sex_woman:
                removeSexColor();
                sexWoman.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setSex(0);
                break;
            case R.id.dialog_sex_man:
                removeSexColor();
                sexMan.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setSex(1);
                break;
            case R.id.dialog_sex_all:
                removeSexColor();
                sexAll.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setSex(2);
                break;
            case R.id.dialog_time_a:
                removeTimeColor();
                timeA.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setTime(1);
                break;
            case R.id.dialog_time_b:
                removeTimeColor();
                timeB.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setTime(2);
                break;
            case R.id.dialog_time_c:
                removeTimeColor();
                timeC.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setTime(3);
                break;
            case R.id.dialog_time_d:
                removeTimeColor();
                timeD.setTextColor(Color.parseColor("#000099"));
                FilterBean.newInstance().setTime(4);
                break;
        }
    }

    /**
     * Resets the whole group to gray before one option is highlighted, so at most one option per
     * group is highlighted.
     */
    private void removeSexColor(){
        sexAll.setTextColor(Color.parseColor("#333333"));
        sexMan.setTextColor(Color.parseColor("#333333"));
        sexWoman.setTextColor(Color.parseColor("#333333"));
    }
    private void removeTimeColor(){

        timeA.setTextColor(Color.parseColor("#333333"));
        timeB.setTextColor(Color.parseColor("#333333"));
        timeC.setTextColor(Color.parseColor("#333333"));
        timeD.setTextColor(Color.parseColor("#333333"));
    }

}
