/*
 * Shows the people who liked something as a scrollable list, leaving out the signed-in user, with
 * each row showing avatar, nickname, rank stars, rank icon and a grade label. The like list comes
 * from the hosting activity's intent, and the rank labels come from the service extras for the
 * device locale. The droid4me lifecycle calls the methods in this order: onRetrieveDisplayObjects
 * builds the RecyclerView and adapter, onRetrieveBusinessObjects fills the wrappers, and
 * onFulfillDisplayObjects hands the wrappers to the adapter. Tapping a row opens that person's
 * profile and later broadcasts a request to close the search view.
 */
package com.evnerel.dieselist.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.evnerel.dieselist.viewmodel.Like;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.vdurmont.emoji.EmojiParser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The annotation tells the framework which layout to inflate; onRetrieveDisplayObjects expects
 * that layout to contain a RecyclerView with id recyclerView.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.likes_fragment)
public class LikesFragment extends DieselistFragment {

    /**
     * Key under which the hosting activity's intent must carry an ArrayList of Like objects.
     */
    public final static String LIKES_EXTRA = "likesExtra";

    private ArrayList<Like> likes;
    /**
     * Rank extras for the current locale; each row matches the dieser's grade against these ids to
     * find a label.
     */
    private List<Extras.Extra> ranks;
    private RecyclerView recyclerView;
    private SmartSortRecyclerAdapter smartRecyclerAdapter;
    /**
     * One row wrapper per displayed like, rebuilt on each business-object retrieval and handed to
     * the adapter.
     */
    private final List<SmartSortRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

    @Override
    public void onRetrieveDisplayObjects(View fragmentView) {
        recyclerView = (RecyclerView) fragmentView.findViewById(fr.evnerel.dieselist.R.id.recyclerView);

        // Fixed size is off because rows are added and replaced when the data set changes.
        recyclerView.setHasFixedSize(false);
        // Use a linear layout manager
        RecyclerView.LayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        ((LinearLayoutManager) lm).setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter starts empty; rows only appear once notifyView passes it the wrappers.
        smartRecyclerAdapter = new SmartSortRecyclerAdapter(getActivity(), getInflater());
        recyclerView.setAdapter(smartRecyclerAdapter);
    }

    @Override
    public void onRetrieveBusinessObjects()
            throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        try {
            // A CacheException from either call, including the extras lookup, is wrapped so the
            // lifecycle treats the data as unavailable rather than crashing.
            likes = (ArrayList<Like>) getActivity().getIntent().getSerializableExtra(LIKES_EXTRA);
            // Rank labels depend on the configuration locale, so the extras are looked up per
            // locale.
            ranks = DieselistServices.getInstance().getExtras(getResources().getConfiguration().locale).ranks;
        } catch (Values.CacheException e) {
            throw new LifeCycle.BusinessObjectUnavailableException(e);
        }

        // Clearing first keeps rows from doubling when the lifecycle retrieves business objects
        // again.
        wrappers.clear();
        // The current user is left out of the list
        for (Like like : likes) {
            // Comparing longValue() compares the numbers, where != on the Long objects would
            // compare references. For example, with current id 42, a like whose dieser id is 42 is
            // skipped and all others become rows.
            if (like.dieser.getId().longValue() != LogInActivity.getCurrentDieserId(getPreferences()).longValue()) {
                wrappers.add(new FriendWrappers(new FriendsBusinessWrapper(like.dieser, ranks)));
            }
        }
    }

    @Override
    public void onFulfillDisplayObjects() {
        notifyView();
    }

    private void notifyView() {
        // notifyDataSetChanged redraws every row, since the whole list may have changed.
        smartRecyclerAdapter.setWrappers(wrappers);
        smartRecyclerAdapter.notifyDataSetChanged();
    }


    /**
     * Pairs one dieser with the shared rank list so the row binding can resolve the grade label
     * without reaching back into the fragment.
     */
    private final static class FriendsBusinessWrapper {

        Dieser dieser;
        List<Extras.Extra> ranks;

        public FriendsBusinessWrapper(Dieser dieser, List<Extras.Extra> ranks) {
            this.dieser = dieser;
            this.ranks = ranks;
        }

    }

    public final static class FriendWrappers
            extends SmartSortRecyclerViewWrapper<FriendsBusinessWrapper> {

        public FriendWrappers(FriendsBusinessWrapper businessObject) {
            super(businessObject, 0, R.layout.friend_item);
        }

        @Override
        protected Object extractNewViewAttributes(Activity activity, View rowView, FriendsBusinessWrapper businessObject) {
            return new FriendAttributes(rowView);
        }

        @Override
        protected long getId(FriendsBusinessWrapper businessObject) {
            // The row's stable id is the dieser id, unboxed from Long.
            return businessObject.dieser.getId();
        }

        @Override
        public List<String> getSortedText(Context context) {
            List<String> strings = new ArrayList<>();
            // The sort key is the nickname with emojis removed and lowercased, so "Bob🚀" and "bob"
            // sort together as "bob".
            strings.add(EmojiParser.removeAllEmojis(getBusinessObject().dieser.getNickName()).toLowerCase());
            return strings;
        }
    }

    public final static class FriendAttributes
            extends SmartRecyclerAttributes<FriendsBusinessWrapper> {


        /**
         * These views are looked up once per row view and reused each time the row is rebound.
         */
        private final TextView dieseNickName;
        private final CircleImageView avatar;
        private View stars;
        private View starOne;
        private View starTwo;
        private ImageView gradeIcon;
        private final TextView grade;


        public FriendAttributes(View rowView) {
            super(rowView);
            dieseNickName = (TextView) rowView.findViewById(fr.evnerel.dieselist.R.id.dieserNickName);
            avatar = (CircleImageView) rowView.findViewById(fr.evnerel.dieselist.R.id.avatar);
            stars = rowView.findViewById(R.id.stars);
            starOne = rowView.findViewById(R.id.star_one);
            starTwo = rowView.findViewById(R.id.star_two);
            gradeIcon = (ImageView) rowView.findViewById(R.id.gradeIcon);
            grade = (TextView) rowView.findViewById(R.id.gradeLabel);
        }

        @Override
        public void update(final Activity activity, final FriendsBusinessWrapper businessObject, boolean firstTime) {
            // With no photo the URL stays null and no signature is attached.
            String url = null;
            if (businessObject.dieser.getPhoto() != null) {
                url = businessObject.dieser.getPhoto().link;
            }
            int imageSizeDiese = avatar.getResources().getDimensionPixelSize(R.dimen.avatarBigSize);
            DrawableTypeRequest<String> drawableTypeRequest = Glide.with(activity).load(url);
            if (url != null) {
                // The photo's last-update value is part of Glide's cache key, so a changed photo
                // is fetched again instead of served from cache.
                drawableTypeRequest.signature(new StringSignature(String.valueOf(businessObject.dieser.getPhoto().imageLastUpdate)));
            }

            // The avatar is decoded at the avatarBigSize dimension in both width and height.
            drawableTypeRequest.override(imageSizeDiese, imageSizeDiese)
                    .dontAnimate()
                    .into(avatar);

            DecimalFormat df = new DecimalFormat();
            df.setMaximumFractionDigits(1);
            // Only a non-null empty nickname hides the label; any other value, null included, is
            // passed to setText and shown.
            if (businessObject.dieser.getNickName() != null && businessObject.dieser.getNickName().isEmpty()) {
                dieseNickName.setVisibility(View.GONE);
            } else {
                dieseNickName.setText(businessObject.dieser.getNickName());
                dieseNickName.setVisibility(View.VISIBLE);
            }

            String rank = "";
            if (businessObject.dieser.grade != null) {
                rank = businessObject.dieser.grade;


                // The grade suffix decides the stars and is stripped before the icon lookup. For
                // example, "captain_two_stars" shows both stars and looks up the icon for
                // "captain", while a grade with neither suffix hides the star group and uses the
                // grade as is.
                if (businessObject.dieser.grade.contains("_one_star")) {
                    stars.setVisibility(View.VISIBLE);
                    starOne.setVisibility(View.VISIBLE);
                    starTwo.setVisibility(View.GONE);
                    rank = rank.replace("_one_star", "");
                } else if (businessObject.dieser.grade.contains("_two_stars")) {
                    stars.setVisibility(View.VISIBLE);
                    starOne.setVisibility(View.VISIBLE);
                    starTwo.setVisibility(View.VISIBLE);
                    rank = rank.replace("_two_stars", "");
                } else {
                    stars.setVisibility(View.GONE);
                }

                // The icon name is the grade without its star suffix, trimmed.
                gradeIcon.setImageResource(DieselistApplication.getRankDrawableFromName(activity, rank.trim()));

                // The label is matched on the full grade id, suffix included, and the first match
                // wins. If no extra matches, the label stays empty with the score.
                grade.setText(activity.getString(R.string.Profile_grade, "", businessObject.dieser.score));
                for (Extras.Extra extra : businessObject.ranks) {
                    if (extra.id.equals(businessObject.dieser.grade)) {
                        grade.setText(activity.getString(R.string.Profile_grade, extra.label, businessObject.dieser.score));
                        break;
                    }
                }
            } else {
                // No grade: an empty label with the score, no icon and no stars.
                grade.setText(activity.getString(R.string.Profile_grade, "", businessObject.dieser.score));
                // Clearing the icon matters because row views are recycled and could still hold a
                // previous person's icon.
                gradeIcon.setImageDrawable(null);
                stars.setVisibility(View.GONE);
            }


            // The listener is reattached on every bind because a recycled row now stands for a
            // different dieser.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The full Dieser is passed to the profile screen under "dieserExtra".
                    Intent intent = new Intent(activity, ProfileActivity.class).putExtra("dieserExtra", businessObject.dieser);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 and above, the avatar is a shared element with transition name
                        // "avatar", so the profile screen animates from it.
                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create((View) avatar, "avatar"));
                        activity.startActivity(intent, options.toBundle());
                    } else {
                        activity.startActivity(intent);
                    }

                    ((Smarted) activity).getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // This runs after the anim_duration_long delay in milliseconds, once
                            // the transition has had time to play. The hosting activity must
                            // implement Smarted, or the cast throws.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(HomeActivity.Companion.getCLOSE_SEARCH_VIEW()));
                        }
                    }, activity.getResources().getInteger(R.integer.anim_duration_long));
                }
            });
        }
    }
}
