/*
 * Shows the full rank ladder for one user, highlighting the rank they hold and marking the ranks
 * that need more points than their score. onRetrieveBusinessObjects reads the user from the host
 * activity's dieserExtra intent extra and the rank catalogue from the service. It builds one
 * GradeWrapper per rank and records where the user's rank sits. onFulfillDisplayObjects binds the
 * rows and scrolls near that position, and GradeAttributes styles each row by comparing its rank
 * with the user's grade and score.
 */
package com.evnerel.dieselist.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.adapter.SmartSortRecyclerAdapter;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.Extras;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Grades_title, layoutIdentifier = R.layout.activity_fragment)
public class GradeFragment
		extends DieselistFragment
{

	private Extras extras;
	private Dieser dieser;
	/**
	 * Position of the user's current rank in the catalogue. It stays 0 when no rank matches.
	 */
	private int rankIndex = 0;
	private RecyclerView recyclerView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private SmartSortRecyclerAdapter smartRecyclerAdapter;
	private final List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

	@Override
	public void onRetrieveDisplayObjects(View rootView)
	{
		recyclerView = rootView.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
		swipeRefreshLayout = rootView.findViewById(fr.evnerel.dieselist.R.id.swipeRefreshLayout);

		recyclerView.setHasFixedSize(false);

		// Layout manager
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		smartRecyclerAdapter = new SmartSortRecyclerAdapter(getActivity(), getInflater());
		recyclerView.setAdapter(smartRecyclerAdapter);
	}

	@Override
	public void onRetrieveBusinessObjects()
			throws LifeCycle.BusinessObjectUnavailableException
	{
		super.onRetrieveBusinessObjects();

		try
		{
			// dieser must be present in the intent, because its grade is compared with every rank
			// below.
			dieser = (Dieser) getActivity().getIntent().getSerializableExtra("dieserExtra");

			extras = DieselistServices.getInstance().getExtras(getResources().getConfiguration().locale);
		}
		catch (Values.CacheException exception)
		{
			throw new LifeCycle.BusinessObjectUnavailableException(exception);
		}

		wrappers.clear();
		if (extras != null)
		{
			int i = 0;
			// Rows follow the catalogue order. If several ids equal the user's grade, the last
			// match sets rankIndex.
			for (Extras.Extra rank : extras.ranks)
			{
				wrappers.add(new GradeWrapper(new GradeBusinessObject(dieser, rank)));

				if (rank.id.equals(dieser.grade))
				{
					rankIndex = i;
				}
				i++;
			}
		}
	}

	@Override
	public void onFulfillDisplayObjects()
	{
		smartRecyclerAdapter.setWrappers(wrappers);
		smartRecyclerAdapter.notifyDataSetChanged();

		// Scrolls to two rows before the current rank so that the ranks leading up to it stay in
		// view: a rank at index 5 scrolls to position 3.
		recyclerView.scrollToPosition(rankIndex - 2);
	}

	public static class GradeBusinessObject
	{
		public final Extras.Extra extra;
		public final Dieser dieser;

		/**
		 * Every row holds the same dieser, so it can compare its own rank with the user's grade
		 * and score.
		 */
		public  GradeBusinessObject(Dieser dieser, Extras.Extra extra)
		{
			this.dieser = dieser;
			this.extra = extra;
		}
	}

	public static final class GradeWrapper
			extends SmartRecyclerViewWrapper<GradeBusinessObject>
	{

		public GradeWrapper(GradeBusinessObject businessObject)
		{
			// Uses item type 0 with the grade_item layout.
			super(businessObject, 0, R.layout.grade_item);
		}

		@Override
		protected Object extractNewViewAttributes(Activity activity, View view, GradeBusinessObject fatherBusinessObject)
		{
			return new GradeAttributes(view);
		}
	}

	public static final class GradeAttributes
			extends SmartRecyclerAttributes<GradeBusinessObject>
	{

		private final TextView grade;

		private final ImageView gradeIcon;

		private final TextView score;

		private final View gradeLayout;

		private View stars;
		private View starOne;
		private View starTwo;

		private final View filter;

		public GradeAttributes(View itemView)
		{
			super(itemView);

			stars = itemView.findViewById(R.id.stars);
			starOne = itemView.findViewById(R.id.star_one);
			starTwo = itemView.findViewById(R.id.star_two);
			grade = itemView.findViewById(R.id.gradeName);
			gradeIcon = itemView.findViewById(R.id.gradeIcon);
			score = itemView.findViewById(R.id.score);
			gradeLayout = itemView.findViewById(R.id.grade_layout);
			filter = itemView.findViewById(R.id.filter);
		}

		@Override
		public void update(final Activity activity, final GradeBusinessObject businessObject, boolean viewBuild)
		{
			// The star suffix is handled as in FriendsFragment: it is stripped for the icon lookup
			// and picks one or two stars. Here the individual stars are also hidden explicitly
			// when there is no suffix.
			String gradeName = businessObject.extra.id;

			if (gradeName.contains("_one_star"))
			{
				gradeName = gradeName.replace("_one_star", "");
				stars.setVisibility(View.VISIBLE);
				starOne.setVisibility(View.VISIBLE);
				starTwo.setVisibility(View.GONE);
			}
			else if (gradeName.contains("_two_stars"))
			{
				gradeName = gradeName.replace("_two_stars", "");
				stars.setVisibility(View.VISIBLE);
				starOne.setVisibility(View.VISIBLE);
				starTwo.setVisibility(View.VISIBLE);
			}
			else
			{
				stars.setVisibility(View.GONE);
				starOne.setVisibility(View.GONE);
				starTwo.setVisibility(View.GONE);
			}
			// The rank's point value chooses the plural form and is also the number formatted into
			// the text.
			score.setText(activity.getResources().getQuantityString(R.plurals.DieseAddPlace_extraPoints, businessObject.extra.points, businessObject.extra.points));
			gradeIcon.setImageResource(DieselistApplication.getRankDrawableFromName(activity, gradeName.trim()));
			grade.setText(businessObject.extra.label.toUpperCase());

			// The rank the user holds gets a pink background and white text with no filter. Other
			// ranks get a transparent background and dark text. A rank worth fewer points than the
			// score has no filter, while one worth more shows the filter overlay.
			if (businessObject.extra.id.equals(businessObject.dieser.grade))
			{
				gradeLayout.setBackgroundColor(activity.getResources().getColor(R.color.button_pink_first_layer));
				filter.setVisibility(View.GONE);
				grade.setTextColor(activity.getResources().getColor(android.R.color.white));
				score.setTextColor(activity.getResources().getColor(android.R.color.white));
			}
			else if (businessObject.extra.points < businessObject.dieser.score)
			{
				gradeLayout.setBackgroundResource(R.drawable.transparent_background);
				filter.setVisibility(View.GONE);
				grade.setTextColor(activity.getResources().getColor(R.color.regular_black));
				score.setTextColor(activity.getResources().getColor(R.color.regular_grey));
			}
			else if (businessObject.extra.points > businessObject.dieser.score)
			{
				gradeLayout.setBackgroundResource(R.drawable.transparent_background);
				filter.setVisibility(View.VISIBLE);
				grade.setTextColor(activity.getResources().getColor(R.color.regular_black));
				score.setTextColor(activity.getResources().getColor(R.color.regular_grey));
			}
		}
	}
}
