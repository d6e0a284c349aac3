/*
 * Shows a three-page tutorial in a ViewPager that moves forward by itself every six seconds, with
 * a button that opens the Gallery screen and closes this one. The adapter reports
 * Integer.MAX_VALUE pages and maps each position modulo 3 to one of three designs, so advancing by
 * one never reaches an end. A Handler message with what 0 advances the pager. onCreate queues the
 * first message, dragging cancels pending ones, and each return to the idle scroll state queues
 * the next. Selecting a page updates the three indicator dots and the top image, and a scroller
 * installed by reflection fixes each transition at 300 ms.
 */
package im.memori.hidely.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Scroller;
import android.widget.TextView;

import im.memori.hidely.R;
import im.memori.hidely.app.Gallery;
import im.memori.hidely.extras.HidelyAnalyticsDefine;
import im.memori.hidely.extras.HidelyAnalyticsTracker;

import java.lang.reflect.Field;

import me.galvitix.GalvitixFont;

/**
 * Tutorial screen whose pages scroll automatically every few seconds.
 */
public class HidelyTutorialActivity extends Activity {
	public static final String ACTION_STARTED_FOR_LOGIN = "login_action";
	public static final String ACTION_STARTED_FOR_SHOW = "show_action";
	/**
	 * Number of distinct pages; pager positions and indicator choices are reduced modulo this
	 * value.
	 */
	private static final int ITEMS_COUNT = 3;
	private ViewPager mPager;
	private boolean mAutoScroll;
	private int mCurrentIndex;
	private ImageView mIndicatorImgSelec1;
	private ImageView mIndicatorImgSelec2;
	private ImageView mIndicatorImgSelec3;
	private ImageView mTopContnet;
	private TextView mTopLabel;
	private TextView mTopLogoText;
	private Button mLogin_btn;
	/**
	 * Delay of 6000 ms between queuing an advance message and the pager moving.
	 */
	private static final long AUTO_SCROLL_PERIOD = 6 * 1000;
	private long mLastScrollTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HidelyAnalyticsTracker.getInstance().trackPage(HidelyAnalyticsDefine.PAGE_INTRO);
		setContentView(R.layout.tutorial_layout);
		mPager = (ViewPager) findViewById(R.id.t_pager);
		// Needs mPager to be assigned already, because it installs the new scroller into that
		// instance.
		changeViewPagerScrollSpeed();
		mIndicatorImgSelec1 = (ImageView) findViewById(R.id.indicator_selec_1);
		mIndicatorImgSelec2 = (ImageView) findViewById(R.id.indicator_selec_2);
		mIndicatorImgSelec3 = (ImageView) findViewById(R.id.indicator_selec_3);
		// onPageSelected is not called for the initial item, so the first indicator and the first
		// top image are set by hand.
		mIndicatorImgSelec1.setSelected(true);
		mTopContnet = (ImageView) findViewById(R.id.top_content);
		mTopContnet.setImageResource(R.drawable.intro_android_hidely_2);
		mTopLabel = (TextView) findViewById(R.id.top_lable);
		mTopLabel.setTypeface(GalvitixFont.getProximaNovaLight());
		mTopLabel.setTextSize(16);
		mTopLogoText = (TextView) findViewById(R.id.top_lable_logo);
		mTopLogoText.setTypeface(GalvitixFont.getProximaNovaLight());
		mTopLogoText.setTextSize(18);

		// Keeps two pages on each side of the current one attached instead of rebuilding them
		// during swipes.
		mPager.setOffscreenPageLimit(2);
		mPager.setAdapter(new TutorialAdapter());
		// The pager starts at 0, so there is no page to the left and pages only continue to the
		// right.
		mPager.setCurrentItem(0);
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mCurrentIndex = position;
				mIndicatorImgSelec1.setSelected(false);
				mIndicatorImgSelec2.setSelected(false);
				mIndicatorImgSelec3.setSelected(false);
				// Pager positions grow without bound, so the dot and image come from the
				// remainder; for example, position 4 gives 4 % 3 = 1, which selects the second
				// dot.
				switch (mCurrentIndex % ITEMS_COUNT) {
				case 0:
					mIndicatorImgSelec1.setSelected(true);
					mTopContnet.setImageResource(R.drawable.intro_android_hidely_2);
					break;
				case 1:
					mIndicatorImgSelec2.setSelected(true);
					mTopContnet.setImageResource(R.drawable.intro_android_hidely_1);
					break;
				case 2:
					mIndicatorImgSelec3.setSelected(true);
					mTopContnet.setImageResource(R.drawable.intro_android_hidely_3);
					break;

				default:
					break;
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// A drag cancels the queued advance so it cannot jump the page under the user's
				// finger. Reaching idle, after a drag or an automatic advance, queues the next
				// advance.
				switch (state) {
				case ViewPager.SCROLL_STATE_DRAGGING:
					mAutoScrollHandler.removeMessages(0);
					mAutoScroll = false;
					break;
				case ViewPager.SCROLL_STATE_IDLE:
					mAutoScrollHandler.sendEmptyMessageDelayed(0,
							AUTO_SCROLL_PERIOD);
					mAutoScroll = true;
					break;
				default:
					break;
				}

			}
		});
		mLogin_btn = (Button) findViewById(R.id.go_home);
		mLogin_btn.setTypeface(GalvitixFont.getProximaNovaReg());
		mLogin_btn.setTextColor(Color.WHITE);
		mLogin_btn.setOnClickListener(mClickListener);

		// Starts the cycle; later advances are queued from the idle scroll state.
		mAutoScrollHandler.sendEmptyMessageDelayed(0, AUTO_SCROLL_PERIOD);
		mLastScrollTime = System.currentTimeMillis();
	}

	/**
	 * Created on the main thread, so messages run there and may touch the pager. Each message
	 * moves one page forward with the pager's smooth scroll.
	 */
	Handler mAutoScrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int currentItem = mPager.getCurrentItem();
			mPager.setCurrentItem(currentItem + 1);
		};
	};

	/**
	 * Replaces the pager's scroller so page transitions take a fixed duration.
	 */
	private void changeViewPagerScrollSpeed() {
		Field scrollerField;
		try {
			// Replaces the pager's private scroller; if the field is missing or not writable, the
			// stack trace is printed and the default scroller stays.
			scrollerField = ViewPager.class.getDeclaredField("mScroller");
			scrollerField.setAccessible(true);
			FixedSpeedScroller scroller = new FixedSpeedScroller(
					mPager.getContext(), new LinearInterpolator());
			// Every page transition takes 300 ms, whatever the distance.
			scroller.setmDuration(300);
			scrollerField.set(mPager, scroller);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scroller that ignores the requested duration and always uses its own.
	 * 
	 */
	private class FixedSpeedScroller extends Scroller {
		private int mDuration = 5000;

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			super.startScroll(startX, startY, dx, dy, mDuration);
		}

		public void setmDuration(int time) {
			mDuration = time;
		}

		public int getmDuration() {
			return mDuration;
		}
	}

	/**
	 * Builds each page from its position modulo ITEMS_COUNT, so one of three designs repeats
	 * indefinitely.
	 */
	class TutorialAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Effectively endless, so repeated +1 advances always have a next page.
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// The object returned by instantiateItem is the page view itself, so identity
			// comparison is enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// For example, position 5 gives 5 % 3 = 2, the third label, logo and image.
			int newPos = position % ITEMS_COUNT;
			TutorialItemView tutorialItem = new TutorialItemView(
					HidelyTutorialActivity.this);
			switch (newPos) {
			case 0:
				tutorialItem.mLogo
						.setText(getString(R.string.tutorial_label_first_logo));
				tutorialItem.mLable
						.setText(getString(R.string.tutorial_label_first));
				tutorialItem.mContent
						.setImageResource(R.drawable.intro_android_hidely_1);
				break;
			case 1:
				tutorialItem.mLogo
						.setText(getString(R.string.tutorial_label_second_logo));
				tutorialItem.mLable
						.setText(getString(R.string.tutorial_label_second));
				tutorialItem.mContent
						.setImageResource(R.drawable.intro_android_hidely_2);
				break;
			case 2:
				tutorialItem.mLogo
						.setText(getString(R.string.tutorial_label_third_logo));
				tutorialItem.mLable
						.setText(getString(R.string.tutorial_label_third));
				tutorialItem.mContent
						.setImageResource(R.drawable.intro_android_hidely_3);
				break;
			default:
				break;
			}

			container.addView(tutorialItem);
			return tutorialItem;
		}

		@Override
		public int getItemPosition(Object object) {
			// Whenever a data-set change is notified, every current page counts as gone and is
			// rebuilt.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Detaches the view that instantiateItem added; nothing else holds it.
			container.removeView((View) object);
		}
	}

	/**
	 * One tutorial page: inflates tutorial_item into itself, keeps its label, image and logo
	 * views, and sets their fonts and sizes.
	 */
	class TutorialItemView extends FrameLayout {
		private TextView mLable;
		private ImageView mContent;
		private TextView mLogo;

		public TutorialItemView(Context context) {
			super(context);
			View.inflate(HidelyTutorialActivity.this, R.layout.tutorial_item,
					this);
			// Makes the page fill the pager in both directions.
			ViewPager.LayoutParams params = new ViewPager.LayoutParams();
			params.height = ViewPager.LayoutParams.FILL_PARENT;
			params.width = ViewPager.LayoutParams.FILL_PARENT;
			setLayoutParams(params);
			mLable = (TextView) findViewById(R.id.lable);
			mLable.setTypeface(GalvitixFont.getProximaNovaLight());
			mLable.setTextSize(16);

			mContent = (ImageView) findViewById(R.id.content);
			mLogo = (TextView) findViewById(R.id.lable_logo);
			mLogo.setTypeface(GalvitixFont.getProximaNovaLight());
			mLogo.setTextSize(18);
		}

	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(HidelyTutorialActivity.this, Gallery.class);
			HidelyTutorialActivity.this.startActivity(i);
			// Clears the pending advance so the handler cannot move the pager after the activity
			// finishes.
			mAutoScrollHandler.removeMessages(0);
			HidelyTutorialActivity.this.finish();
		}
	};

}
