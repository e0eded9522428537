/*
 * Inflates a four-button tab bar and a red-dot image into this LinearLayout, and keeps at most one
 * button selected. A click or setCurrentTab goes through switchTab. switchTab clears all
 * selections, marks the button for index 0 to 3 and then tells the OnTabChangeListener. Each
 * button gets a square top icon of the activity_bottom_menu_width size. The red dot is shown,
 * hidden or queried apart from the tabs.
 */
package com.bravetor.kiden.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bravetor.kiden.R;

public class BottomMenuView extends LinearLayout implements View.OnClickListener {

	private OnTabChangeListener tabChangeListener;
	private Button btnHonePage;
	private Button btnRenterCar;
	private Button btnMakeFriends;
	private Button btnMyself;
	private ImageView redpoint;

	public BottomMenuView(Context context) {
		this(context, null);
	}

	public BottomMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Using this as root attaches the layout's children here, so initButton's findViewById
		// calls can find them.
		inflate(context, R.layout.activity_main_bottom_menu, this);
		initButton();
	}

	private void initButton() {
		btnHonePage = (Button) findViewById(R.id.main_home);
		btnRenterCar = (Button) findViewById(R.id.btn_renter_car);
		btnMakeFriends = (Button) findViewById(R.id.btn_make_friends);
		btnMyself = (Button) findViewById(R.id.btn_myself);
		redpoint = (ImageView) findViewById(R.id.jy_redpoint);

		btnHonePage.setOnClickListener(this);
		btnRenterCar.setOnClickListener(this);
		btnMakeFriends.setOnClickListener(this);
		btnMyself.setOnClickListener(this);

		// getDimension returns pixels for the current density; the cast drops any fraction, and
		// the value serves as both width and height of each icon.
		int drawableWidth = (int) getResources().getDimension(R.dimen.activity_bottom_menu_width);

		Drawable buyCarDrawable = getResources().getDrawable(R.drawable.bottom_menu_buy_car);
		// setCompoundDrawables draws with the bounds already set, so setBounds must come first or
		// the icon has no size.
		buyCarDrawable.setBounds(0, 0, drawableWidth, drawableWidth);
		btnHonePage.setCompoundDrawables(null, buyCarDrawable, null, null);

		Drawable rentCarDrawable = getResources().getDrawable(R.drawable.bottom_menu_renter_car);
		rentCarDrawable.setBounds(0, 0, drawableWidth, drawableWidth);
		btnRenterCar.setCompoundDrawables(null, rentCarDrawable, null, null);

		Drawable makeFriendsDrawable = getResources().getDrawable(R.drawable.bottom_menu_make_friends);
		makeFriendsDrawable.setBounds(0, 0, drawableWidth, drawableWidth);
		btnMakeFriends.setCompoundDrawables(null, makeFriendsDrawable, null, null);

		Drawable myselfDrawable = getResources().getDrawable(R.drawable.bottom_menu_myself);
		myselfDrawable.setBounds(0, 0, drawableWidth, drawableWidth);
		btnMyself.setCompoundDrawables(null, myselfDrawable, null, null);
	}
	public void hideRedPoint(){
		// INVISIBLE keeps the dot's space in the layout, so the buttons do not shift.
		redpoint.setVisibility(View.INVISIBLE);
	}

	public void showRedPoint(){
		redpoint.setVisibility(View.VISIBLE);
	}
	public boolean getRedPoint(){
		return redpoint.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_home:
			switchTab(0);
			break;
		case R.id.btn_renter_car:
			switchTab(1);
			break;
		case R.id.btn_make_friends:
			switchTab(2);
			break;
		case R.id.btn_myself:
			switchTab(3);
			break;

		default:
			break;
		}
	}

	private void clearSelected() {
		btnHonePage.setSelected(false);
		btnRenterCar.setSelected(false);
		btnMakeFriends.setSelected(false);
		btnMyself.setSelected(false);
	}

	/**
	 * Receives the chosen tab index, 0 to 3; it is called again even when the same tab is chosen
	 * twice.
	 */
	public static interface OnTabChangeListener {
		public abstract void onTabChange(int position);
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		this.tabChangeListener = listener;
	}

	/**
	 * Also fires the listener, exactly as a user click does.
	 */
	public void setCurrentTab(int position) {
		switchTab(position);
	}

	/**
	 * An index outside 0 to 3 leaves no button selected but is still passed to the listener; the
	 * call is skipped when no listener is set.
	 */
	private void switchTab(int tab) {
		clearSelected();
		switch (tab) {
		case 0:
			btnHonePage.setSelected(true);
			break;
		case 1:
			btnRenterCar.setSelected(true);
			break;
		case 2:
			btnMakeFriends.setSelected(true);
			break;
		case 3:
			btnMyself.setSelected(true);
			break;

		default:
			break;
		}

		if (tabChangeListener != null) {
			tabChangeListener.onTabChange(tab);
		}
	}

}
