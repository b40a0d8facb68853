/*
 * Lists the current user's friends, ranked by score, with live search and pull-to-refresh.
 * onRetrieveDisplayObjects wires the RecyclerView and adapter. onRetrieveBusinessObjects fetches
 * the friends and the rank catalogue and turns each friend into a FriendWrappers row, and
 * onFulfillDisplayObjects hands those rows to the adapter. A swipe does not reload directly: it
 * broadcasts a Friend token, and the listener built here reloads when it receives that token, so
 * anything else broadcasting the same token also refreshes this list. FriendAttributes binds each
 * row and opens the friend's profile on tap.
 */
package com.evnerel.dieselist.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.HomeActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.ProfileActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.adapter.SmartSortRecyclerAdapter;
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.Extras;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.vdurmont.emoji.EmojiParser;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.Menu_friends, layoutIdentifier = R.layout.friends_fragment)
public final class FriendsFragment
		extends DieselistFragment
		implements SwipeRefreshLayout.OnRefreshListener, AppPublics.BroadcastListenerProvider, HomeActivity.onSearchListener
{

	private RecyclerView recyclerView;

	private SwipeRefreshLayout swipeRefreshLayout;

	private SmartSortRecyclerAdapter smartRecyclerAdapter;

	/**
	 * Master list of row wrappers, rebuilt on every load. Search results are derived from it, and
	 * notifyView binds it whole.
	 */
	private final List<SmartSortRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

	private List<Dieser> diesers;

	/**
	 * Rank catalogue shared by every row, used to turn a friend's grade id into a display label.
	 */
	private List<Extras.Extra> ranks;

	/**
	 * Shown instead of the list when the master list has no rows.
	 */
	private View emptyView;

	@Override
	public AppPublics.BroadcastListener getBroadcastListener()
	{
		// A new listener is created on each call. Both its intent filter and its onReceive check
		// use only the Friend token kind, so token broadcasts of other kinds do not trigger a
		// reload.
		return new AppPublics.BroadcastListener()
		{
			@Override
			public IntentFilter getIntentFilter()
			{
				final IntentFilter result = new IntentFilter();
				DieselistApplication.getTokenKeeper().appendTo(result, new DieselistServices.TokenKind[] { DieselistServices.TokenKind.Friend });
				return result;
			}

			@Override
			public void onReceive(Intent intent)
			{
				if (DieselistApplication.getTokenKeeper().belongsTo(intent, new DieselistServices.TokenKind[] { DieselistServices.TokenKind.Friend }))
				{
					refresh();
				}
			}
		};
	}

	@Override
	public void onRetrieveBusinessObjects()
			throws LifeCycle.BusinessObjectUnavailableException
	{
		super.onRetrieveBusinessObjects();
		try
		{
			// The user id is read from preferences and sent as a string. A cache failure in either
			// request is rethrown as BusinessObjectUnavailableException, so the lifecycle treats
			// the load as failed.
			diesers = DieselistServices.getInstance().getFriends(String.valueOf(LogInActivity.getCurrentDieserId(getPreferences())));
			ranks = DieselistServices.getInstance().getExtras(getResources().getConfiguration().locale).ranks;
		}
		catch (Values.CacheException exception)
		{
			throw new LifeCycle.BusinessObjectUnavailableException(exception);
		}

		// The list is cleared before rebuilding so that repeated loads do not append duplicate
		// rows.
		wrappers.clear();

		// sort diesers by descending score
		Collections.sort(diesers, new Comparator<Dieser>()
		{
			@Override
			public int compare(Dieser o1, Dieser o2)
			{
				// Returns 1 when o1 scores lower, so higher scores come first. For scores 10 and
				// 30, compare gives 1 and the 30 row goes above the 10 row. Equal scores keep
				// their fetched order because Collections.sort is stable.
				return o1.score < o2.score ? 1 : (o1.score == o2.score ? 0 : -1);
			}
		});

		for (Dieser dieser : diesers)
		{
			// Every row receives the same ranks list reference alongside its own friend.
			wrappers.add(new FriendWrappers(new FriendsBusinessWrapper(dieser, ranks)));
		}

	}

	@Override
	public void onFulfillDisplayObjects()
	{
		notifyView();
	}

	@Override
	public void onSearchTextChanged(String query, boolean isClosing)
	{
		// Filtering always starts from the full wrapper list, so deleting characters widens the
		// results again. The adapter then animates from its current items to the filtered set.
		final List<SmartSortRecyclerViewWrapper<?>> filteredModelList = filter(getActivity(), wrappers, query);
		if (smartRecyclerAdapter != null)
		{
			smartRecyclerAdapter.animateTo(filteredModelList);
		}
		recyclerView.scrollToPosition(0);
	}

	@Override
	public void onSearchTextVisible(boolean isVisible)
	{
		// Pull-to-refresh is off while the search field is visible, so a swipe cannot reload in
		// the middle of a search. refresh() also turns it back on after a reload.
		if (isVisible && swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setEnabled(false);
		}
		else if (swipeRefreshLayout != null)
		{
			swipeRefreshLayout.setEnabled(true);
		}
	}

	@Override
	public void onRetrieveDisplayObjects(View rootView)
	{
		recyclerView = rootView.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
		swipeRefreshLayout = rootView.findViewById(fr.evnerel.dieselist.R.id.swipeRefreshLayout);
		emptyView = rootView.findViewById(fr.evnerel.dieselist.R.id.empty_view);
		recyclerView.setHasFixedSize(false);

		// Layout manager
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The adapter starts empty. Rows appear only when notifyView runs, either from
		// onFulfillDisplayObjects or after a refresh.
		smartRecyclerAdapter = new SmartSortRecyclerAdapter(getActivity(), getInflater());
		recyclerView.setAdapter(smartRecyclerAdapter);

		swipeRefreshLayout.setOnRefreshListener(this);
	}

	@Override
	public void onRefresh()
	{
		// Only broadcasts the Friend token. The reload happens when this fragment's own listener
		// receives it and calls refresh().
		DieselistApplication.getTokenKeeper().rememberTokenAndBroadcast(DieselistServices.TokenKind.Friend);
	}

	private void notifyView()
	{
		// Binding the full list drops any search filter in effect. The empty view follows the size
		// of that full list, not of the filtered results.
		smartRecyclerAdapter.setWrappers(wrappers);
		smartRecyclerAdapter.notifyDataSetChanged();

		if (wrappers.size() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else
		{
			emptyView.setVisibility(View.GONE);
		}
	}

	private void refresh()
	{
		// The runnable stops the spinner, re-enables swiping (a search may have disabled it) and
		// rebinds the rows. The null check covers the case where the layout has not been retrieved
		// yet.
		refreshBusinessObjectsAndDisplay(true, new Runnable()
		{
			@Override
			public void run()
			{
				if (swipeRefreshLayout != null)
				{
					swipeRefreshLayout.setRefreshing(false);
					swipeRefreshLayout.setEnabled(true);
				}
				notifyView();
			}
		}, true);
	}

	/**
	 * Pairs one friend with the shared rank catalogue, so a row can resolve its grade label
	 * without another request.
	 */
	private static final class FriendsBusinessWrapper
	{

		Dieser dieser;
		List<Extras.Extra> ranks;

		public FriendsBusinessWrapper(Dieser dieser, List<Extras.Extra> ranks)
		{
			this.dieser = dieser;
			this.ranks = ranks;
		}
	}

	public static final class FriendWrappers
			extends SmartSortRecyclerViewWrapper<FriendsBusinessWrapper>
	{

		public FriendWrappers(FriendsBusinessWrapper businessObject)
		{
			// Uses item type 0 with the friend_item layout. getId below gives each row the
			// friend's id as its identity.
			super(businessObject, 0, R.layout.friend_item);
		}

		@Override
		protected Object extractNewViewAttributes(Activity activity, View view, FriendsBusinessWrapper fatherBusinessObject)
		{
			return new FriendAttributes(view);
		}

		@Override
		public List<String> getSortedText(Context context)
		{
			List<String> value = new ArrayList<>();
			final String nickName = getBusinessObject().dieser.getNickName();
			// The text used for search and sorting is the nickname with emojis removed and
			// lower-cased. A null nickname becomes an empty string.
			value.add(nickName == null ? "" : EmojiParser.removeAllEmojis(nickName).toLowerCase());
			return value;
		}

		@Override
		protected long getId(FriendsBusinessWrapper dataObject)
		{
			return dataObject.dieser.getId();
		}
	}

	public static final class FriendAttributes
			extends SmartRecyclerAttributes<FriendsBusinessWrapper>
	{

		private final TextView dieseNickName;

		private final ImageView avatar;

		private final TextView grade;

		private ImageView gradeIcon;

		/**
		 * stars wraps starOne and starTwo. update shows the group with one or two stars according
		 * to the grade suffix.
		 */
		private View stars;
		private View starOne;
		private View starTwo;

		public FriendAttributes(View itemView)
		{
			super(itemView);

			dieseNickName = itemView.findViewById(fr.evnerel.dieselist.R.id.dieserNickName);
			avatar = itemView.findViewById(fr.evnerel.dieselist.R.id.avatar);
			stars = itemView.findViewById(R.id.stars);
			starOne = itemView.findViewById(R.id.star_one);
			starTwo = itemView.findViewById(R.id.star_two);
			gradeIcon = itemView.findViewById(R.id.gradeIcon);
			grade = itemView.findViewById(R.id.gradeLabel);
		}

		@Override
		public void update(final Activity activity, final FriendsBusinessWrapper businessObject, boolean viewBuild)
		{
			String fileUrl = null;
			if (businessObject.dieser.getPhoto() != null)
			{
				fileUrl = businessObject.dieser.getPhoto().link;
			}
			final int avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarBigSize);
			// A null URL still goes through Glide, so the placeholder is shown for friends without
			// a photo.
			final DrawableTypeRequest<String> load = Glide.with(activity).load(fileUrl);
			if (fileUrl != null)
			{
				// Keys the cached image on the photo's last-update value, so a changed photo at
				// the same link is fetched again instead of being served from cache.
				load.signature(new StringSignature(String.valueOf(businessObject.dieser.getPhoto().imageLastUpdate)));
			}
			load.override(avatarSize, avatarSize)
			    .placeholder(R.drawable.ic_placeholder_face)
			    .bitmapTransform(new CropCircleTransformation(activity))
			    .into(avatar);

			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(1);

			// Only a non-null, empty nickname hides the label. A null nickname still goes to
			// setText and stays visible.
			if (businessObject.dieser.getNickName() != null && businessObject.dieser.getNickName().isEmpty())
			{
				dieseNickName.setVisibility(View.GONE);
			}
			else
			{
				dieseNickName.setText(businessObject.dieser.getNickName());
				dieseNickName.setVisibility(View.VISIBLE);
			}

			if (businessObject.dieser.grade != null)
			{
				String rankName = businessObject.dieser.grade;

				// The grade id carries its star count as a suffix. A trailing _one_star or
				// _two_stars is stripped for the icon lookup and shows one or two stars. Any other
				// grade hides the whole star group.
				if (businessObject.dieser.grade.contains("_one_star"))
				{
					rankName = rankName.replace("_one_star", "");
					stars.setVisibility(View.VISIBLE);
					starOne.setVisibility(View.VISIBLE);
					starTwo.setVisibility(View.GONE);
				}
				else if (businessObject.dieser.grade.contains("_two_stars"))
				{
					rankName = rankName.replace("_two_stars", "");
					stars.setVisibility(View.VISIBLE);
					starOne.setVisibility(View.VISIBLE);
					starTwo.setVisibility(View.VISIBLE);
				}
				else
				{
					stars.setVisibility(View.GONE);
				}
				gradeIcon.setImageResource(DieselistApplication.getRankDrawableFromName(activity, rankName.trim()));

				// The label lookup uses the full grade id, suffix included, matched against the
				// catalogue. If no rank matches, the grade text is not set here.
				for (Extras.Extra rank : businessObject.ranks)
				{
					if (rank.id.equals(businessObject.dieser.grade))
					{
						grade.setText(activity.getString(R.string.Profile_grade, rank.label, businessObject.dieser.score));
						break;
					}
				}
			}
			else
			{
				// Without a grade, the score is still shown, with an empty rank label.
				grade.setText(activity.getString(R.string.Profile_grade, "", businessObject.dieser.score));
			}

			itemView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The whole friend object travels under dieserExtra, the same key that
					// GradeFragment reads with getSerializableExtra.
					final Intent intent = new Intent(activity, ProfileActivity.class).putExtra("dieserExtra", businessObject.dieser);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					{
						// On Lollipop and later, the avatar is shared with the profile screen
						// under the transition name avatar.
						ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(
								activity, Pair.create(avatar, "avatar"));

						activity.startActivity(intent, options.toBundle());
					}
					else
					{
						activity.startActivity(intent);
					}

					((Smarted) activity).getHandler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							// The close-search broadcast waits anim_duration_long, so the search
							// view closes after the transition has had time to run. The cast above
							// requires the host activity to be a Smarted.
							LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(HomeActivity.Companion.getCLOSE_SEARCH_VIEW()));
						}
					}, activity.getResources().getInteger(R.integer.anim_duration_long));
				}
			});

		}
	}
}
