/*
 * Backs a list of eight fixed metric pages, each drawing one swing metric's history as a line
 * graph. The constructor reads every page's series and the record timestamps from the database
 * once and keeps them in memory. getView reuses or inflates a row and calls setGraphView, which
 * computes rounded axis bounds from the whole series, copies the window starting at the current
 * shift and renders it into the row's bitmap. zoomGraph, panGraph and getSelectedSwingId all read
 * the shared visible-count, shift and zoom-focus fields, so every page moves together. The zoom
 * focus stays fixed until setIsGraphZooming(false) clears it.
 */
package com.pd.golfapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pd.golfapp.data.DatabaseHelper;
import com.pd.golfapp.setting.SystemSettings;
import com.pd.golfapp.tool.GraphGenerator;
import com.pd.golfapp.tool.ScreenUtils;
import com.pd.golfapp.tool.UnitConverter;
import com.pd.gsapro.R;

public class GraphAdapter extends BaseAdapter{
	/**
	 * Each zoom step changes the visible record count by this percentage: times 0.9 when zooming
	 * in, times 1.1 rounded up when zooming out.
	 */
	private static final int GRAPH_PERCENTAGE_PER_ZOOM = 10;

	/**
	 * Maps any adapter position to a page index, e.g. 13 % 8 = 5, which is PAGE_IMPACT_FORCE.
	 */
	public static int startupPos(int pos){
		return pos % PAGE_COUNT;
	}

	/**
	 * Number of records visible in the window. It starts at the total so the full history shows
	 * first, and it is shared by all pages.
	 */
	private int mCurrentSwingDisplayNum;
	/** left y-value's boundary */
	private int mGraphLeftBoundaryPos;
	/** right x-value's boundary */
	private int mGraphRightBoundaryWidth;
	/** From top to the first graph's top */
	private int mGraphTopBoundaryPos;
	/** From bottom to the last graph's bottom */
	private int mGraphBottomBoundaryHeight;

	/**
	 * Recomputed on each draw from the screen size minus the fixed boundaries.
	 */
	private int mGraphHeight;
	private int mGraphWidth;
	private int mGraphVerticalBoundary;
	private int mGraphHorizontalBoundary;
	/** number of records the graph is shifted by */
	private int mGraphShiftedRecordNum;
	/**
	 * Record index that a zoom centres on. -1 means no focus has been picked yet, so the next zoom
	 * event picks one.
	 */
	private int mGraphZoomFocusIndex = -1;
	private int mTotalDataSize;

	private String mClubhead;
	/**
	 * Holds one series per page, indexed by the PAGE_ constants. mDateTime, not mData, decides
	 * mTotalDataSize.
	 */
	private float[][] mData;
	private String[] mDateTime;
	private Context mContext;
	private TextView mTextSummary;

	public GraphAdapter(Context context, String clubhead, TextView text){
		super();
		mContext = context;
		mClubhead = clubhead;
		mTextSummary = text;

		// The data are loaded only here, so records added later show up only in a new adapter.
		DatabaseHelper.init(mContext);
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		dbHelper.openDatabase();
		mData = dbHelper.getGraphData(clubhead, 0,
				DatabaseHelper.getLimitClubHeadSpeedCondition(clubhead));
		mDateTime = dbHelper.getGraphDataDateTime(mClubhead, 0,
				DatabaseHelper.getLimitClubHeadSpeedCondition(clubhead));

		mTotalDataSize = mDateTime != null ? mDateTime.length : 0;
		dbHelper.closeDatabase();


		//auto zoom for the default number of graph display
		mCurrentSwingDisplayNum = mTotalDataSize;
		// At this point mGraphShiftedRecordNum is still 0, so the summary covers the newest full
		// range.
		setSwingNumText(mCurrentSwingDisplayNum);


		mGraphLeftBoundaryPos = (int) context.getResources().getDimension(R.dimen.graph_y_axis_width);
		mGraphRightBoundaryWidth = (int) context.getResources().getDimension(R.dimen.graph_image_padding_right);
		mGraphTopBoundaryPos = (int) context.getResources().getDimension(R.dimen.top_panel_height);
		mGraphBottomBoundaryHeight = (int) context.getResources().getDimension(R.dimen.bottom_panel_height);

		// The height excluded from the graph is the top panel, the bottom panel, the list title
		// and two graph title heights.
		mGraphVerticalBoundary = mGraphTopBoundaryPos +
				mGraphBottomBoundaryHeight +
				mContext.getResources().getDimensionPixelSize(R.dimen.history_list_title_height) +
				mContext.getResources().getDimensionPixelSize(R.dimen.graph_title_height) +
				mContext.getResources().getDimensionPixelSize(R.dimen.graph_title_height);

		mGraphHorizontalBoundary = mGraphLeftBoundaryPos + mGraphRightBoundaryWidth;
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public Object getItem(int position) {
		return position % PAGE_COUNT;
	}

	@Override
	public long getItemId(int position) {
		return position % PAGE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Positions are reduced modulo PAGE_COUNT, so any position maps to a valid page.
		final int positionModded = position % PAGE_COUNT;
		Holder holder = null;

		// Uses the holder pattern. A recycled view keeps its Holder, including its
		// already-allocated bitmap.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.graph_entry, null);

			holder = new Holder();
			holder.title = convertView.findViewById(R.id.graph_entry_title);
			holder.unit = convertView.findViewById(R.id.graph_entry_unit);
			holder.y_max = convertView.findViewById(R.id.graph_entry_max);
			holder.y_mid = convertView.findViewById(R.id.graph_entry_mid);
			holder.y_min = convertView.findViewById(R.id.graph_entry_min);
			holder.graph = convertView.findViewById(R.id.graph_entry_graph);
			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}

		// init title, unit, graph
		holder.title.setText(getTitleResId((positionModded)));
		setGraphView(holder, positionModded);
		setUnit(holder.unit, positionModded);

		return convertView;
	}

	private void setGraphView(Holder holder, int page){
		setGraphView(holder, page, 0, false);
	}

	private void setGraphView(Holder holder, int page, int panDistance, boolean isZooming){
		// A one-element zero series keeps the bound loop and the copy from failing when a page has
		// no data.
		float[] graphData = {0};

		// just to avoid exception, but actually NOT use dummy data
		if (mData != null && mData[page] != null) {
			graphData = mData[page];
		}

		// init data
		mGraphHeight = ScreenUtils.getScreenHeight(mContext) - mGraphVerticalBoundary;
		mGraphWidth = ScreenUtils.getScreenWidth(mContext) -  mGraphHorizontalBoundary;

		float minData;
		float maxData;
		int length = graphData.length;
		boolean isNoData = false;

		// The bitmap is allocated only on a holder's first draw and is redrawn in place after
		// that.
		if (holder.bitmap == null) {
			holder.bitmap = GraphGenerator.createBitmapForGraph(mGraphWidth, mGraphHeight);
		}

		// A consistency page without a best swing is flagged as having no data. The copy is then
		// skipped, so an all-zero series is drawn.
		if (SystemSettings.getBestSwing() == null && page == GraphAdapter.PAGE_CONSISTENCY) {
			isNoData = true;
			maxData = minData = -1;

		} else {
			// Bounds come from the whole series, not the visible window, so the axis stays the
			// same while panning or zooming.
			maxData = minData = graphData[0];

			// ** shifting should not affect bound calculation **
			for (int i = 1; i < length; ++i) {
				if (graphData[i] > maxData) {
					maxData = graphData[i];
				}
				if (graphData[i] < minData) {
					minData = graphData[i];
				}
			}
			// **************************************************
		}

		// simple adjustment
		if (minData == maxData) {

			// A flat series gets a nonzero span. For example, all 5 gives 0..5; all 0.4 gives
			// 0..1; all 0 gives 0..1; all -3 gives -3..0. On the consistency page, a value of 0 or
			// below gives -1..1 and marks no data when mData exists.
			if (maxData > 1) {
				minData = 0;
			} else if (maxData > 0) {
				minData = 0;
				maxData = 1;
			} else if (page == PAGE_CONSISTENCY) {
				maxData = 1;
				if (mData != null) {
					minData = -1;
					isNoData = true;
				}
			} else if (maxData == 0) {
				maxData = 1;
			} else {
				maxData = 0;
			}
		}

		// small values are bounded to one decimal place
		int thresholdTenPercent = 10;
		// The max alone decides the rounding for both bounds: under 10 rounds to tenths, otherwise
		// to whole numbers.
		boolean isTooSmallValue = Math.abs(maxData) < thresholdTenPercent;

		// manual padding the top-value and bottom-value
		float bounding_max = convertBoundValue(maxData, isTooSmallValue, true);
		float bounding_min = convertBoundValue(minData, isTooSmallValue, false);
		////////////////////////////////////

		// shifted copy of the data to draw
		float[] paddedGraphData = new float[graphData.length];

		// A pan moves the shift, clamped so it stays between 0 and length minus the visible count.
		// For example, with length 50, visible 20 and shift 25, a pan of +10 gives 30.
		if (!isZooming) {
			mGraphShiftedRecordNum = Math.min(length - mCurrentSwingDisplayNum,
					Math.max(0, mGraphShiftedRecordNum + panDistance));
		}

		int idx = mGraphShiftedRecordNum;

		// Sets the shift to focus minus half the visible count, clamped like a pan, so the focus
		// record sits mid-window. For example, focus 30 with 18 visible gives a shift of 21.
		if (isZooming) {
			int focusIdx = mGraphZoomFocusIndex - (mCurrentSwingDisplayNum/2 + idx);
			int shift = idx + focusIdx;
			int afterZoomShiftBy = Math.min(length - mCurrentSwingDisplayNum, Math.max(0, shift));

			mGraphShiftedRecordNum += afterZoomShiftBy - idx;
			idx = afterZoomShiftBy;
		}

		// Everything from the shift to the end is copied to the front of the array. GraphGenerator
		// is given the visible count, and any trailing slots stay zero.
		int availDataNum = Math.max(0, Math.min(length - idx, length));

		if (!isNoData) {
			System.arraycopy(graphData, idx, paddedGraphData, 0, availDataNum);
		}

		GraphGenerator.getGraphBitmap(mGraphWidth, mGraphHeight,
				holder.bitmap, paddedGraphData, mCurrentSwingDisplayNum, bounding_max, bounding_min);

		setTextValue(holder, bounding_max, bounding_min, page);
		setSwingNumText(mCurrentSwingDisplayNum);

		// Clearing first makes the ImageView take the same bitmap object again after it has been
		// redrawn in place.
		holder.graph.setImageBitmap(null);
		holder.graph.setImageBitmap(holder.bitmap);
	}

	/**
	 * Zooming in multiplies by 0.9 and truncates, with a floor of 1 when data exist, e.g. 45
	 * becomes 40. Zooming out rounds up and caps at the total, e.g. 45 becomes 50. The method
	 * returns false once the whole history is visible.
	 */
	public boolean zoomGraph(boolean isZoomIn, View convertView, int page, float zoomFocusX) {
		boolean isModified = true;

		// GRAPH_PERCENTAGE_PER_ZOOM
		if (isZoomIn) {
			double percent = (100 - GRAPH_PERCENTAGE_PER_ZOOM) / 100.0;
			int minimum = Math.min(1, mTotalDataSize);

			mCurrentSwingDisplayNum = (int)Math.max(minimum, percent * mCurrentSwingDisplayNum);
		} else {
			double percent = (100 + GRAPH_PERCENTAGE_PER_ZOOM) / 100.0;

			mCurrentSwingDisplayNum = (int)Math.min(mTotalDataSize, Math.ceil(percent * mCurrentSwingDisplayNum));
		}

		// Measured from the right edge: a touch at the right edge gives 0 and one at the left edge
		// gives 1. This matches the index direction used in getSelectedSwingId.
		float percent = 1 - zoomFocusX / ScreenUtils.getScreenWidth(mContext);

		if (mGraphZoomFocusIndex == -1) {
			mGraphZoomFocusIndex = (int)(percent * mCurrentSwingDisplayNum) + mGraphShiftedRecordNum;
		}

		// convertView must be a view produced by getView, because its tag holds the Holder.
		Holder holder = (Holder)convertView.getTag();
		setGraphView(holder, page, 0, true);

		// not enough data for zooming
		if (mCurrentSwingDisplayNum == mTotalDataSize) {
			isModified = false;
		}

		if (!isModified) {
			mGraphShiftedRecordNum = 0;
		}

		return isModified;
	}

	public void panGraph(int panX, View convertView, int page){
		float percent = panX / (ScreenUtils.getScreenWidth(mContext) * 1.0f);
		Holder holder = (Holder) convertView.getTag();
		// The shift moves opposite to the drag. With a screen width of 1000 and 30 visible, panX
		// 100 gives -3 and panX -20 rounds up from 0.6 to 1.
		int shiftedRecordNum = (int) Math.ceil(percent * mCurrentSwingDisplayNum * -1);

		// make the minimum move at a least one
		if (shiftedRecordNum == 0 && 0 != mCurrentSwingDisplayNum) {
			if (panX > 0) {	// move right
				shiftedRecordNum = -1;
			} else {	// move left
				shiftedRecordNum = 1;
			}
		}

		setGraphView(holder, page, shiftedRecordNum, false);
	}

	public void setIsGraphZooming(boolean isZooming) {
		// Passing true does nothing. Only the end of a gesture clears the focus, so that the next
		// zoom picks a new one.
		if (!isZooming) {
			mGraphZoomFocusIndex = -1;
		}
	}

	/**
	 * Maps a touch to a database swing id, or returns -1 when the touch is outside the plot area
	 * or there is no data. y must lie below the top panel, offset by the scroll.
	 */
	public int getSelectedSwingId(int x, int y, int currentScrollY, int page){
		int width = ScreenUtils.getScreenWidth(mContext) - mGraphRightBoundaryWidth;
		int height = ScreenUtils.getScreenHeight(mContext) - mGraphBottomBoundaryHeight;
		int ret = -1;
		boolean isNoData = false;

		// check no data case first
		if (mData == null ||
				page == PAGE_CONSISTENCY &&
				SystemSettings.getBestSwing() == null) {
			isNoData = true;
		}

		// Graph is only target
		if (x <= mGraphLeftBoundaryPos || x >= width) {
			x = -1;
		}

		if (y <= mGraphTopBoundaryPos + currentScrollY || y >= height) {
			y = -1;
		}

		// mapping x to the get swing id
		if (x != -1 && y != -1 && !isNoData) {
			int alldistance = width - mGraphLeftBoundaryPos;
			int newdistance = x - mGraphLeftBoundaryPos;
			// Example: with a left boundary of 100, a width of 900 and x = 500, the fraction is 1
			// - 400/800 = 0.5. With 40 visible, the index is 20 plus the shift.
			float percent = 1 - newdistance / (alldistance*1.0f);
			int selectedIdx = (int) (percent * mCurrentSwingDisplayNum) + mGraphShiftedRecordNum;

			DatabaseHelper.init(mContext);
			DatabaseHelper dbHelper = DatabaseHelper.getInstance();

			dbHelper.openDatabase();
			// Uses the same speed-limit condition as the loading queries, so the index matches the
			// loaded order.
			ret = dbHelper.getSwingIdAtPosition(mClubhead, selectedIdx,
					DatabaseHelper.getLimitClubHeadSpeedCondition(mClubhead));
			dbHelper.closeDatabase();
		}

		return ret;
	}

	/**
	 * Used for manual padding the data so that the graph has over max and below min line
	 */
	private float convertBoundValue(float val, boolean isTooSmall, boolean isMaxVal) {
		float ret = 0;

		// Scaling by 10 before rounding and dividing after rounds to tenths instead of whole
		// numbers.
		if (isTooSmall) {
			val *= 10;
		}

		if (isMaxVal) {
			ret = (float)Math.ceil(val);
		} else {
			ret = (float)Math.floor(val);
		}

		if (isTooSmall) {
			ret /= 10;
		}

		return ret;
	}

	private void setUnit(TextView text, int page){
		// -1 marks a page with no unit. Tempo and any unknown page show blank text, while speed,
		// distance and force follow the user's settings.
		int unitResId = -1;

		switch(page){
		case PAGE_CONSISTENCY:
			unitResId = R.string.unit_percent;
			break;
		case PAGE_TEMPO:
			unitResId = -1;
			break;
		case PAGE_UP_SWING_TIME:
			unitResId = R.string.unit_second;
			break;
		case PAGE_DOWN_SWING_TIME:
			unitResId = R.string.unit_second;
			break;
		case PAGE_CLUBHEAD_SPEED:
			unitResId = SystemSettings.getUnitSpeed();
			break;
		case PAGE_BALL_SPEED:
			unitResId = SystemSettings.getUnitSpeed();
			break;
		case PAGE_BALL_DISTANCE:
			unitResId = SystemSettings.getUnitDistance();
			break;
		case PAGE_IMPACT_FORCE:
			unitResId = SystemSettings.getUnitForce();
			break;
		}

		if (unitResId == -1) {
			text.setText("");
		} else {
			text.setText(unitResId);
		}
	}

	private void setTextValue(Holder holder, float max, float min, int page){
		float tmpMax;
		float tmpMin;
		float tmpMid;

		// Speed, force and distance bounds are converted to the display unit, and their max is
		// raised to at least 1. The mid label is the average of the converted bounds.
		switch(page){
		case PAGE_CLUBHEAD_SPEED:
		case PAGE_BALL_SPEED:
			tmpMax = UnitConverter.convertSpeed(max);
			tmpMin = UnitConverter.convertSpeed(min);

			if (tmpMax < 1) {
				tmpMax = 1;
			}
			break;
		case PAGE_IMPACT_FORCE:
			tmpMax = UnitConverter.convertForce(max);
			tmpMin = UnitConverter.convertForce(min);

			if (tmpMax < 1) {
				tmpMax = 1;
			}
			break;
		case PAGE_BALL_DISTANCE:
			tmpMax = UnitConverter.convertDistance(max);
			tmpMin = UnitConverter.convertDistance(min);

			if (tmpMax < 1) {
				tmpMax = 1;
			}
			break;
		default:
			tmpMax = max;
			tmpMin = min;
		}

		tmpMid = (tmpMax+tmpMin)/2;

		switch(page){
		case PAGE_UP_SWING_TIME:
		case PAGE_DOWN_SWING_TIME:
			holder.y_max.setText(String.format("%.2f", tmpMax));
			holder.y_min.setText(String.format("%.2f", tmpMin));
			holder.y_mid.setText(String.format("%.2f", tmpMid));
			break;

		// A consistency max of exactly 100 is shown as an integer. Any other value falls through
		// to the one-decimal tempo format.
		case PAGE_CONSISTENCY:
			if (tmpMax == 100) {
				holder.y_max.setText(String.format("%d", (int)tmpMax));
				holder.y_min.setText(String.format("%.1f", tmpMin));
				holder.y_mid.setText(String.format("%.1f", tmpMid));
				break;
			}
			// no break here
		case PAGE_TEMPO:
			holder.y_max.setText(String.format("%.1f", tmpMax));
			holder.y_min.setText(String.format("%.1f", tmpMin));
			holder.y_mid.setText(String.format("%.1f", tmpMid));
			break;
		default:
			// Other pages truncate the labels to integers.
			holder.y_max.setText(String.format("%d", (int)tmpMax));
			holder.y_min.setText(String.format("%d", (int)tmpMin));
			holder.y_mid.setText(String.format("%d", (int)tmpMid));
			break;
		}

		// Remove y_mid view
		holder.y_mid.setVisibility((tmpMax - tmpMin < 0.2) ? View.GONE : View.VISIBLE);
	}

	private void setSwingNumText(int num) {
		StringBuilder builder = new StringBuilder();

		if (mDateTime != null && mDateTime.length > 0) {
			// The window runs from the shift to shift plus the visible count minus 1, clamped to
			// the array. Only the text before the first space of each timestamp is shown, with the
			// end index's date printed first.
			int start = mGraphShiftedRecordNum;
			int end = mCurrentSwingDisplayNum + mGraphShiftedRecordNum;
			String startDate = mDateTime[Math.max(0, start)];

			startDate = startDate.substring(0, startDate.indexOf(" "));
			String latestDate = mDateTime[Math.min(mDateTime.length-1, end-1)];
			latestDate = latestDate.substring(0, latestDate.indexOf(" "));

			builder.append("(");
			builder.append(latestDate);
			builder.append(" - ");
			builder.append(startDate).append(") ");
		}

		// The plural form is chosen by the visible count.
		builder.append(mContext.getResources().getQuantityString(R.plurals.graph_number_of_swing,
				mCurrentSwingDisplayNum, mCurrentSwingDisplayNum));
		mTextSummary.setText(builder.toString());
	}

	private int getTitleResId(int page){
		int ret;

		switch(page){
		case PAGE_CONSISTENCY:
		// Any unknown page falls back to the consistency title.
		default:
			ret = R.string.main_drawer_btn_text_consistency;
			break;
		case PAGE_TEMPO:
			ret = R.string.main_drawer_btn_text_tempo_updown;
			break;
		case PAGE_UP_SWING_TIME:
			ret = R.string.main_drawer_btn_text_up_swing_time;
			break;
		case PAGE_DOWN_SWING_TIME:
			ret = R.string.main_drawer_btn_text_down_swing_time;
			break;
		case PAGE_CLUBHEAD_SPEED:
			ret = R.string.main_drawer_btn_text_clubhead_speed;
			break;
		case PAGE_BALL_SPEED:
			ret = R.string.main_drawer_btn_text_ball_speed_graph;
			break;
		case PAGE_BALL_DISTANCE:
			ret = R.string.main_drawer_btn_text_ball_distance_graph;
			break;
		case PAGE_IMPACT_FORCE:
			ret = R.string.main_drawer_btn_text_impact_force;
			break;
		}

		return ret;
	}

	public int getTotalDataSize(){
		return mTotalDataSize;
	}

	/**
	 * Page indices, which also serve as row indices into mData. PAGE_COUNT is the number of pages.
	 */
	public static final int PAGE_CONSISTENCY = 0;
	public static final int PAGE_TEMPO = 1;
	public static final int PAGE_UP_SWING_TIME = 2;
	public static final int PAGE_DOWN_SWING_TIME = 3;
	public static final int PAGE_CLUBHEAD_SPEED = 4;
	public static final int PAGE_IMPACT_FORCE = 5;
	public static final int PAGE_BALL_SPEED = 6;
	public static final int PAGE_BALL_DISTANCE = 7;
	public static final int PAGE_COUNT = 8;

	/**
	 * One Holder per inflated row, holding the bitmap that is redrawn for that row.
	 */
	class Holder{
		TextView title;
		TextView unit;
		TextView y_max;
		TextView y_mid;
		TextView y_min;
		Bitmap bitmap;
		ImageView graph;
	}
}
