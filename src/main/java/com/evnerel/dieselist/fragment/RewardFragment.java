/*
 * Shows a stack of swipeable reward cards after a push message: a new diese or a confirmation,
 * then any badges and a new rank that the push names. onRetrieveBusinessObjects reads the push
 * from the activity intent, loads the current dieser, the diese and the extras catalogue through
 * DieselistServices, and fills the shared rewards list. onFulfillDisplayObjects binds that list to
 * a SwipeFlingAdapterView through RewardAdapter and attaches a fling listener. A swipe in either
 * direction removes the front card, and once no card is left the fragment broadcasts a set of
 * token kinds and finishes the activity. RewardAdapter builds a new card on each getView call and
 * chains view-property animations, particle fireworks, vibration, a shake and a level-up sound so
 * each card reveals its parts in turn.
 */
package com.evnerel.dieselist.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.plattysoft.leonids.ParticleSystem;
import com.evnerel.dieselist.Constants;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.Extras;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.viewmodel.Reward;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.FragmentAggregate;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Fragment whose state is filled by the droid4me lifecycle callbacks below and then read by the
 * fling listener, the back handler and the adapter; it also answers back presses through
 * FragmentAggregate.OnBackPressedListener.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.reward_fragment, fragmentTitleIdentifier = R.string.applicationName)
public class RewardFragment extends DieselistFragment implements FragmentAggregate.OnBackPressedListener
{

   /**
    * Intent extra key under which the hosting activity carries a serializable PushMessage;
    * onRetrieveBusinessObjects reads it from the activity's intent and switches on its type.
    */
   public static final String PUSH_MESSAGE_EXTRA = "pushMessageExtra";

   /**
    * Diese shown on the first card. It stays null when a DIESE_REWARD push arrives for a dieser
    * whose dieselist is null or empty, or for a push type that loads no diese, and then no diese
    * card is added.
    */
   private Diese diese;

   /**
    * Current dieser, loaded once per retrieval; the adapter uses its photo for the rank avatar and
    * both token broadcasts use its id.
    */
   private Dieser dieser;

   /**
    * Set only for CONFIRM_REWARD pushes, where its dieseId selects the diese to show.
    */
   private Confirmation confirmation;

   /**
    * Localized badge and rank catalogue that the push's extra ids and rank id are matched against.
    */
   private Extras extras;

   private PushMessage pushMessage;

   /**
    * Cards still to be swiped, front card first. The same list instance is handed to
    * RewardAdapter, so the removals done by the fling listener are exactly what the adapter
    * reports after notifyDataSetChanged.
    */
   private List<Reward> rewards = new ArrayList<Reward>();

   private RewardAdapter rewardAdapter;

   private SwipeFlingAdapterView flingContainer;

   private SwipeFlingAdapterView.onFlingListener onFlingListener;

   /**
    * Fragment root view, kept so the circular reveal posted in onFulfillDisplayObjects can animate
    * it.
    */
   private View view;

   /**
    * Keeps the root view and the fling container; onFulfillDisplayObjects reads both, so this step
    * has to run before it.
    */
   public void onRetrieveDisplayObjects(View view)
   {
      this.view = view;
      flingContainer = (SwipeFlingAdapterView) view.findViewById(R.id.frame);
   }

   /**
    * Builds the rewards list in display order: the diese card if there is one, then one card per
    * matching badge in the order of the push's extras, then the rank card. Cache failures from any
    * service call are wrapped in BusinessObjectUnavailableException and rethrown, in which case
    * the list may hold no cards.
    */
   @Override
   public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
   {
      super.onRetrieveBusinessObjects();

      pushMessage = (PushMessage) getActivity().getIntent().getSerializableExtra(PUSH_MESSAGE_EXTRA);

      try
      {
         // The logged-in dieser's id comes from the preferences and is passed to the service as a
         // string.
         Long dieserId = LogInActivity.getCurrentDieserId(getPreferences());

         dieser = DieselistServices.getInstance().getDieser(true, String.valueOf(dieserId));

         // Only the two reward push types load a diese; for any other type diese and confirmation
         // stay null, so only badge and rank cards can appear.
         switch (pushMessage.type)
         {
            case DIESE_REWARD:
               if (dieser.dieselist != null && dieser.dieselist != null && dieser.dieselist.size() > 0)
               {
                  // Looks for the diese whose id matches the push id; longValue() compares the
                  // numbers rather than the Long references.
                  for (Diese d : dieser.dieselist)
                  {
                     if (d.id.longValue() == pushMessage.id.longValue())
                     {
                        diese = d;
                        break;
                     }
                  }
                  // When no diese matches, the first entry of the dieselist is shown instead; for
                  // example a push for id 42 on a list holding 7 and 9 shows diese 7.
                  if (diese == null)
                  {
                     diese = dieser.dieselist.get(0);
                  }
               }
               break;
            case CONFIRM_REWARD:
               // A confirmation push carries the confirmation id; the diese is then fetched by the
               // confirmation's dieseId.
               confirmation = DieselistServices.getInstance().getConfirmation(false, String.valueOf(pushMessage.id));
               diese = DieselistServices.getInstance().getDiese(true, confirmation.dieseId);
               break;
         }

         // The extras catalogue is fetched for every push type, using the locale of the current
         // resource configuration.
         extras = DieselistServices.getInstance().getExtras(getResources().getConfiguration().locale);

      }
      catch (Values.CacheException e)
      {
         throw new LifeCycle.BusinessObjectUnavailableException(e);
      }

      if (diese != null)
      {
         // The push type travels with the diese card so getView can tell a new diese from a
         // confirmation.
         rewards.add(new Reward(diese, null, null, pushMessage.type));
      }

      // Badge and rank cards are built only while the RANK_BADGE_ENABLED constant is true.
      if (Constants.RANK_BADGE_ENABLED)
      {
         if (pushMessage.extras != null && !pushMessage.extras.isEmpty())
         {
            // Each extra id is checked against every catalogue badge, so badge cards follow the
            // push's order; an id with no matching badge adds nothing, and an id repeated in the
            // push adds its card and logs the Badge event once per repeat.
            for (String extraId : pushMessage.extras)
            {
               for (Extras.Extra extra : extras.badges)
               {
                  if (extraId.equals(extra.id))
                  {
                     rewards.add(new Reward(null, null, extra, null));
                     Answers.getInstance().logCustom(new CustomEvent("Badge").putCustomAttribute("Type", extra.id));
                  }
               }
            }
         }

         // Each catalogue rank whose id equals the push's rank adds a rank card and logs a Rank
         // event with that id; a null or empty rank adds none.
         if (pushMessage.rank != null && !pushMessage.rank.isEmpty())
         {
            for (Extras.Extra extra : extras.ranks)
            {
               if (pushMessage.rank.equals(extra.id))
               {
                  rewards.add(new Reward(null, extra, null, null));
                  Answers.getInstance().logCustom(new CustomEvent("Rank").putCustomAttribute("Type", extra.id));
               }
            }
         }
      }
   }

   /**
    * Uses view and flingContainer from onRetrieveDisplayObjects and the rewards and dieser from
    * onRetrieveBusinessObjects, so it relies on both having run.
    */
   @Override
   public void onFulfillDisplayObjects()
   {
      // Posted to the view's queue so the reveal starts after the current pass, when the view has
      // the bounds the reveal is centred on; below Lollipop the view is shown without a reveal.
      view.post(new Runnable()
      {
         @Override
         public void run()
         {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
               animateRevealShow(view);
            }
         }
      });

      // The adapter receives the fragment's own rewards list, not a copy, so both sides see the
      // same cards.
      rewardAdapter = new RewardAdapter(getActivity(), rewards, dieser, getInflater());

      flingContainer.setAdapter(rewardAdapter);
      // Both exit callbacks drop the front card, so the direction of a swipe does not matter;
      // removeFirstObjectInAdapter and onScroll are left empty.
      onFlingListener = new SwipeFlingAdapterView.onFlingListener()
      {
         @Override
         public void removeFirstObjectInAdapter()
         {
         }

         @Override
         public void onLeftCardExit(Object dataObject)
         {
            // The emptiness check keeps an exit callback from calling remove(0) on an empty list,
            // which would throw.
            if (rewards != null && !rewards.isEmpty())
            {
               rewards.remove(0);
               rewardAdapter.notifyDataSetChanged();
            }
         }

         @Override
         public void onRightCardExit(Object dataObject)
         {
            if (rewards != null && !rewards.isEmpty())
            {
               rewards.remove(0);
               rewardAdapter.notifyDataSetChanged();
            }

         }

         @Override
         public void onAdapterAboutToEmpty(int itemsInAdapter)
         {
            // Acts only when no card is left: the token keeper records and broadcasts the Dieser
            // kind, this dieser's id, and the Diese and Activity kinds, and then the hosting
            // activity is closed.
            if (itemsInAdapter == 0)
            {
               DieselistServices.getInstance().getTokenKeeper().rememberTokensAndBroadcast(new DieselistServices.TokenKind[] {
                     DieselistServices.TokenKind.Dieser,
                     new DieselistServices.TokenKindId(DieselistServices.TokenKindType.Dieser, dieser.getId()), DieselistServices.TokenKind.Diese,
                     DieselistServices.TokenKind.Activity });
               getActivity().finish();
            }
         }

         @Override
         public void onScroll(float scrollProgressPercent)
         {
         }
      };
      // The listener is attached after setAdapter, and the container is refreshed once more so it
      // lays out the initial cards with the listener in place.
      flingContainer.setFlingListener(onFlingListener);

      rewardAdapter.notifyDataSetChanged();

   }

   /**
    * Returns true while any reward card remains. Once the list is empty it broadcasts the same
    * four token kinds as the fling listener and returns false.
    */
   @Override
   public boolean onBackPressed()
   {
      if (rewards.size() > 0)
      {
         return true;
      }
      else
      {
         DieselistServices.getInstance().getTokenKeeper().rememberTokensAndBroadcast(new DieselistServices.TokenKind[] {
               DieselistServices.TokenKind.Dieser,
               new DieselistServices.TokenKindId(DieselistServices.TokenKindType.Dieser, dieser.getId()), DieselistServices.TokenKind.Diese,
               DieselistServices.TokenKind.Activity });
         return false;
      }
   }

   /**
    * Reveals the view with a circle centred on the midpoint of its left/right and top/bottom
    * bounds, growing from radius 0 to the larger of its width and height; for a 1080 by 1920 view
    * that is 1920 pixels, more than the 1101 pixels from centre to corner. The view is made
    * visible before start so the reveal has something to draw, and the duration comes from a
    * resource.
    */
   @TargetApi(Build.VERSION_CODES.LOLLIPOP)
   private void animateRevealShow(final View viewRoot)
   {
      Animator anim = ViewAnimationUtils.createCircularReveal(viewRoot, (viewRoot.getLeft() + viewRoot.getRight()) / 2, (viewRoot.getTop() + viewRoot.getBottom()) / 2, 0, Math.max(viewRoot.getWidth(), viewRoot.getHeight()));
      viewRoot.setVisibility(View.VISIBLE);
      anim.setDuration(viewRoot.getContext().getResources().getInteger(R.integer.anim_duration_long_medium));
      anim.setInterpolator(new AccelerateInterpolator());
      anim.start();
   }

   /**
    * Builds one card per reward. It holds the activity for system services, strings and the
    * display size, and the shared rewards list as its data. It also keeps per-adapter state (the
    * firework counter, the media player and the sound flag) that lasts across getView calls.
    */
   private static final class RewardAdapter extends BaseAdapter
   {
      private final Activity activity;

      private final Dieser dieser;

      private final List<Reward> rewards;

      private final LayoutInflater layoutInflater;

      private final MediaPlayer mediaPlayer;

      /**
       * Bursts still to schedule, shared by every fireworks call of this adapter. Starting at 3,
       * the first diese card gets three bursts, as traced at fireworks; later calls find it at
       * zero or below and get a single burst each.
       */
      private int fireworkCount = 3;

      /**
       * Set once the level-up sound has been started, so rebuilding a rank card does not replay it.
       */
      private boolean levelUpPlayed;

      public RewardAdapter(Activity activity, List<Reward> rewards, Dieser dieser, LayoutInflater layoutInflater)
      {
         this.rewards = rewards;
         this.activity = activity;
         this.dieser = dieser;
         this.layoutInflater = layoutInflater;
         // One player per adapter; the first rank card built by getView starts this level-up
         // sound once.
         this.mediaPlayer = MediaPlayer.create(activity, R.raw.level_up);
      }

      @Override
      public int getCount()
      {
         return rewards.size();
      }

      @Override
      public Object getItem(int position)
      {
         return rewards.get(position);
      }

      /**
       * The position is used as the id, so ids shift down by one each time the front card is
       * removed.
       */
      @Override
      public long getItemId(int position)
      {
         return position;
      }

      /**
       * Inflates a new card on every call and ignores convertView, so each rebuild of a card
       * restarts its animations. The card kind is chosen by the first non-null of diese, badge and
       * rank, in that order.
       */
      @Override
      public View getView(int position, View convertView, ViewGroup parent)
      {
         View rowView = null;
         final Reward reward = rewards.get(position);

         if (reward.diese != null)
         {

            rowView = layoutInflater.inflate(R.layout.reward_diese_item, parent, false);

            // Text and typeface come from the inflated view's context; strings elsewhere on this
            // card are read from the activity.
            Context context = rowView.getContext();
            TextView title = (TextView) rowView.findViewById(com.facebook.R.id.title);
            Typeface typeface = DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.chatteaMaman);
            title.setTypeface(typeface);
            final TextView points = (TextView) rowView.findViewById(R.id.points);
            final ImageView iconView = (ImageView) rowView.findViewById(com.facebook.R.id.icon);
            final TextView number = (TextView) rowView.findViewById(R.id.number);
            final TextView description = ((TextView) rowView.findViewById(R.id.description));

            final View bottomSeparator = rowView.findViewById(R.id.bottom_separator);
            final View topSeparator = rowView.findViewById(R.id.top_separator);
            final View dieseView = rowView.findViewById(R.id.diese_view);
            final View emiterView = rowView.findViewById(R.id.emiter);
            final View swipeView = rowView.findViewById(R.id.swipe);

            // The display size in pixels bounds the random positions of the firework emitter.
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Fireworks, title fade and top separator start together as soon as the card is built,
            // before the number chain below.
            fireworks(emiterView, metrics.widthPixels, metrics.heightPixels, new Random());
            animateDescription(title);
            animateSeparator(topSeparator);

            // DIESE_REWARD shows the diese number and its score; any other push type on a diese
            // card is treated as a confirmation.
            if (reward.pushType != null && reward.pushType == PushMessage.PushType.DIESE_REWARD)
            {
               description.setText(activity.getString(R.string.Reward_congratulation_diese));
               dieseView.setVisibility(View.VISIBLE);
               title.setText(context.getString(R.string.Reward_new_diese));
               number.setText(String.valueOf(reward.diese.number));
               iconView.setImageResource(R.drawable.ic_action_diese);

               points.setText(points.getContext().getString(R.string.Reward_points, reward.diese.score));
            }
            else
            {
               // The confirmation text takes the confirmation count and the diese number, and the
               // points come from the last confirmation's score truncated to int, so 12.7 shows as
               // 12; this branch needs a non-empty confirmations list, since index size() - 1 is
               // read.
               description.setText(activity.getString(R.string.Reward_confirm_description, reward.diese.confirmations.size(), reward.diese.number));
               dieseView.setVisibility(View.VISIBLE);
               title.setText(context.getString(R.string.Reward_new_confirmation));

               points.setText(points.getContext().getString(R.string.Reward_points, (int) (reward.diese.confirmations.get(reward.diese.confirmations.size() - 1).score)));
               number.setText(String.valueOf(reward.diese.number));
               number.setVisibility(View.GONE);
               iconView.setImageResource(R.drawable.ic_action_confirm);
            }

            points.setVisibility(View.GONE);

            // The number first slides 500 pixels to the right; its end action makes it opaque and
            // springs it back to 0 with an overshoot after a 200 ms delay. Only when that settles
            // are the points popped and the bottom separator and description revealed.
            number.animate().withEndAction(new Runnable()
            {
               @Override
               public void run()
               {
                  number.setAlpha(1f);

                  number.animate().//
                        translationX(0).//
                        setDuration(activity.getResources().getInteger(R.integer.anim_duration_medium)).//
                        setInterpolator(new OvershootInterpolator(3f)).//
                        setStartDelay(200L).//
                        withEndAction(new Runnable()
                        {
                           @Override
                           public void run()
                           {
                              popLabel(points);

                              animateSeparator(bottomSeparator);

                              animateDescription(description);

                              // The swipe hint fades in and rocks to 90 degrees and back twice:
                              // four 500 ms steps after a 500 ms start delay, about 2.5 seconds in
                              // all.
                              swipeView.animate().//
                                    alpha(1f).//
                                    rotation(90f).//
                                    setDuration(500L).//
                                    setStartDelay(500L).//
                                    withEndAction(new Runnable()
                                    {
                                       @Override
                                       public void run()
                                       {
                                          swipeView.animate().//
                                                alpha(1f).//
                                                rotation(0f).//
                                                setDuration(500L).//
                                                withEndAction(new Runnable()
                                                {
                                                   @Override
                                                   public void run()
                                                   {
                                                      swipeView.animate().//
                                                            alpha(1f).//
                                                            rotation(90f).//
                                                            setDuration(500L).//
                                                            withEndAction(new Runnable()
                                                            {
                                                               @Override
                                                               public void run()
                                                               {
                                                                  swipeView.animate().//
                                                                        alpha(1f).//
                                                                        rotation(0f).//
                                                                        setDuration(500L).//
                                                                        start();
                                                               }
                                                            }).//
                                                            start();
                                                   }
                                                }).//
                                                start();
                                       }
                                    }).//
                                    start();
                           }
                        });
               }
            }).//
                  translationX(500f).//
                  start();

         }
         else if (reward.badge != null)
         {
            // Badge card: the image is looked up through DieselistApplication by badge id, and the
            // points, label and description come from the catalogue entry.
            rowView = layoutInflater.inflate(R.layout.reward_badge_item, parent, false);

            Context context = rowView.getContext();

            final TextView title = (TextView) rowView.findViewById(com.facebook.R.id.title);
            final TextView points = (TextView) rowView.findViewById(R.id.points);
            final TextView description = ((TextView) rowView.findViewById(R.id.description));
            final ImageView badgeStar = ((ImageView) rowView.findViewById(R.id.badge_stars));
            final ImageView badgeIcon = ((ImageView) rowView.findViewById(R.id.badge_icon));
            final TextView badgeTitle = (TextView) rowView.findViewById(R.id.badge_title);

            final View bottomSeparator = rowView.findViewById(R.id.bottom_separator);
            final View topSeparator = rowView.findViewById(R.id.top_separator);

            // Text here is set at once; the animations below only control when each part becomes
            // visible.
            title.setText(context.getString(R.string.Reward_unlocked_badge));
            badgeIcon.setImageResource(DieselistApplication.getBadgeImageResources(context, reward.badge.id));

            points.setText(context.getString(R.string.Reward_points, reward.badge.points));
            badgeTitle.setText(reward.badge.label);
            description.setText(reward.badge.description);

            animateDescription(title);
            animateSeparator(topSeparator);

            // These 10 ms animations hide and shrink the star and icon to a tenth of their size
            // and lift the title by 100 pixels, giving the start state that the reveal chain grows
            // from.
            badgeStar.animate().alpha(0f).scaleX(0.1f).scaleY(0.1f).setDuration(10).start();
            badgeIcon.animate().alpha(0f).scaleX(0.1f).scaleY(0.1f).setDuration(10).start();
            badgeTitle.animate().alpha(0f).translationY(-100f).setDuration(10).withEndAction(new Runnable()
            {
               @Override
               public void run()
               {
                  // The icon grows back with a strong overshoot after 200 ms while the title drops
                  // into place over 300 ms. When the title lands, the stars grow over 800 ms, and
                  // only then the points pop and the separator and description appear.
                  badgeIcon.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(new OvershootInterpolator(5f)).setStartDelay(200L);
                  badgeTitle.animate().alpha(1f).translationY(0f).setInterpolator(new OvershootInterpolator(5f)).setDuration(300L).withEndAction(new Runnable()
                  {

                     @Override
                     public void run()
                     {
                        badgeStar.animate().//
                              alpha(1f).//
                              scaleX(1f).//
                              scaleY(1f).//
                              setDuration(800).//
                              setInterpolator(new AccelerateDecelerateInterpolator()).//
                              withEndAction(new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    popLabel(points);
                                    animateSeparator(bottomSeparator);
                                    animateDescription(description);
                                 }
                              }).//
                              start();
                     }
                  }).start();

               }
            }).start();

         }
         else if (reward.rank != null)
         {
            if (!levelUpPlayed)
            {
               levelUpPlayed = true;
               final AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
               // Lowers the music stream to 30% of its current index before the level-up sound, and
               // restores it once the sound completes. For example, 10 becomes 3; the cast
               // truncates, so any index of 3 or less becomes 0.
               final int previousVolumeIndex = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
               int currentVolumeIndex = (int) (previousVolumeIndex * 0.3f);
               audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeIndex, 0);
               // The completion listener puts the music stream back to the saved index with no
               // flags, so the restore shows no volume UI.
               mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
               {
                  @Override
                  public void onCompletion(MediaPlayer mp)
                  {
                     audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, previousVolumeIndex, 0);
                  }
               });
               mediaPlayer.start();
            }

            // The rank card is inflated after the sound has started, so the sound overlaps the
            // reveal chain.
            rowView = layoutInflater.inflate(R.layout.reward_rank_item, parent, false);

            Context context = rowView.getContext();

            final TextView title = (TextView) rowView.findViewById(com.facebook.R.id.title);
            final TextView label = (TextView) rowView.findViewById(R.id.label);
            final ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar);
            final TextView description = ((TextView) rowView.findViewById(R.id.description));

            final View rankViewView = rowView.findViewById(R.id.rank_view);
            final ImageView rankView = (ImageView) rowView.findViewById(R.id.rank_icon);

            final View starsView = rowView.findViewById(R.id.stars);
            final ImageView starOne = (ImageView) rowView.findViewById(R.id.star_one);
            final ImageView starTwo = (ImageView) rowView.findViewById(R.id.star_two);

            final View bottomSeparator = rowView.findViewById(R.id.bottom_separator);
            final View topSeparator = rowView.findViewById(R.id.top_separator);

            // The avatar is loaded only when the dieser has a photo. The signature built from
            // imageLastUpdate makes Glide treat a changed timestamp as a new cache entry, and
            // override sizes the load to the big avatar dimension.
            final int avatarSize = activity.getResources().getDimensionPixelSize(R.dimen.avatarBigSize);
            if (dieser.getPhoto() != null)
            {
               Glide.with(activity).load(dieser.getPhoto() != null ? dieser.getPhoto().link : "").signature(new StringSignature(String.valueOf(dieser.getPhoto().imageLastUpdate))).override(avatarSize, avatarSize).dontAnimate().into(avatar);
            }

            rankViewView.setVisibility(View.VISIBLE);
            title.setText(R.string.Reward_new_rank);

            // The rank id doubles as the drawable name once its star suffix is stripped: for
            // example "gold_two_stars" loads the "gold" drawable and shows both stars, while an id
            // with neither suffix keeps its full name and hides the stars row.
            String drawableName = reward.rank.id;

            if (reward.rank.id.contains("_one_star"))
            {
               drawableName = drawableName.replace("_one_star", "");
               starsView.setVisibility(View.VISIBLE);
               starOne.setVisibility(View.VISIBLE);
               starTwo.setVisibility(View.GONE);
            }
            else if (reward.rank.id.contains("_two_stars"))
            {
               drawableName = drawableName.replace("_two_stars", "");
               starsView.setVisibility(View.VISIBLE);
               starOne.setVisibility(View.VISIBLE);
               starTwo.setVisibility(View.VISIBLE);
            }
            else
            {
               starsView.setVisibility(View.GONE);
            }

            animateDescription(title);

            rankView.setImageResource(DieselistApplication.getRankDrawableFromName(context, drawableName));
            label.setText(reward.rank.label);
            // A null subtitle is shown as empty text.
            description.setText(reward.rank.subtitle != null ? reward.rank.subtitle : "");

            // Final copy of rowView so the nested end actions can shake the whole card.
            final View rowView0 = rowView;
            // The avatar is hidden and shrunk to 30% in 10 ms, then grows back over 1500 ms with
            // an overshoot while the top separator draws. When done, the avatar fades out as the
            // rank icon slams in from 15 times its size, rotated -15 degrees and offset 50 pixels,
            // over 500 ms.
            avatar.animate().alpha(0f).scaleX(0.3f).scaleY(0.3f).setDuration(10).withEndAction(new Runnable()
            {
               @Override
               public void run()
               {
                  animateSeparator(topSeparator);

                  avatar.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(1500).setInterpolator(new OvershootInterpolator(2f)).withEndAction(new Runnable()
                  {

                     @Override
                     public void run()
                     {
                        avatar.animate().//
                              alpha(0f).//
                              setDuration(500).//
                              start();

                        rankView.animate().//
                              alpha(0f).//
                              rotation(-15f).//
                              scaleX(15f).//
                              scaleY(15f).//
                              translationX(50f).//
                              translationY(50f).//
                              setDuration(10).//
                              withEndAction(new Runnable()
                              {
                                 @Override
                                 public void run()
                                 {
                                    rankView.animate().//
                                          alpha(1f).//
                                          rotation(0f).//
                                          scaleX(1f).//
                                          scaleY(1f).//
                                          translationX(0f).//
                                          translationY(0f).//
                                          setDuration(500).//
                                          setInterpolator(new AccelerateInterpolator()).//
                                          withEndAction(new Runnable()
                                          {
                                             @Override
                                             public void run()
                                             {
                                                // Each slam-in ends with a shake and a 30 ms
                                                // vibration.
                                                shakeScreen(rowView0);
                                                vibratePhone();

                                                // With no star suffix the reveal ends here.
                                                // Otherwise the first star slams in the same way,
                                                // the second follows for "_two_stars", and the
                                                // label, bottom separator and description are
                                                // revealed only after the last slam.
                                                if (!reward.rank.id.contains("_one_star") && !reward.rank.id.contains("_two_stars"))
                                                {
                                                   popLabel(label);
                                                   animateSeparator(bottomSeparator);
                                                   animateDescription(description);
                                                }
                                                else
                                                {
                                                   starOne.animate().//
                                                         alpha(0f).//
                                                         rotation(-15f).//
                                                         scaleX(15f).//
                                                         scaleY(15f).//
                                                         translationX(50f).//
                                                         translationY(50f).//
                                                         setDuration(10).//
                                                         withEndAction(new Runnable()
                                                         {
                                                            @Override
                                                            public void run()
                                                            {
                                                               starOne.animate().//
                                                                     alpha(1f).//
                                                                     rotation(0f).//
                                                                     scaleX(1f).//
                                                                     scaleY(1f).//
                                                                     translationX(0f).//
                                                                     translationY(0f).//
                                                                     setDuration(500).//
                                                                     setInterpolator(new AccelerateInterpolator()).//
                                                                     withEndAction(new Runnable()
                                                                     {
                                                                        @Override
                                                                        public void run()
                                                                        {
                                                                           shakeScreen(rowView0);
                                                                           vibratePhone();

                                                                           if (reward.rank.id.contains("_two_stars"))
                                                                           {
                                                                              starTwo.animate().//
                                                                                    alpha(0f).//
                                                                                    rotation(-15f).//
                                                                                    scaleX(15f).//
                                                                                    scaleY(15f).//
                                                                                    translationX(50f).//
                                                                                    translationY(50f).//
                                                                                    setDuration(10).//
                                                                                    withEndAction(new Runnable()
                                                                                    {
                                                                                       @Override
                                                                                       public void run()
                                                                                       {
                                                                                          starTwo.animate().//
                                                                                                alpha(1f).//
                                                                                                rotation(0f).//
                                                                                                scaleX(1f).//
                                                                                                scaleY(1f).//
                                                                                                translationX(0f).//
                                                                                                translationY(0f).//
                                                                                                setDuration(500).//
                                                                                                setInterpolator(new AccelerateInterpolator()).//
                                                                                                withEndAction(new Runnable()
                                                                                                {
                                                                                                   @Override
                                                                                                   public void run()
                                                                                                   {
                                                                                                      shakeScreen(rowView0);
                                                                                                      vibratePhone();
                                                                                                      popLabel(label);
                                                                                                      animateSeparator(bottomSeparator);
                                                                                                      animateDescription(description);
                                                                                                   }
                                                                                                }).//
                                                                                                start();

                                                                                       }
                                                                                    }).//
                                                                                    start();
                                                                           }
                                                                           else
                                                                           {
                                                                              popLabel(label);
                                                                              animateSeparator(bottomSeparator);
                                                                              animateDescription(description);
                                                                           }

                                                                        }
                                                                     }).//
                                                                     start();

                                                            }
                                                         }).//
                                                         start();
                                                }
                                             }
                                          }).//
                                          start();

                                 }
                              }).//
                              start();
                     }
                  }).//
                        start();
               }
            }).//
                  start();
         }

         return rowView;
      }

      /**
       * Fades the view to full opacity over 500 ms; this only changes what is seen if the view
       * starts below full alpha.
       */
      private void animateDescription(final TextView description)
      {
         description.animate().alpha(1f).//
               setDuration(500).start();
      }

      /**
       * Collapses the separator to 10% width in 10 ms, then grows it back to full width while
       * fading it in over 1500 ms, so it appears to draw outward from its pivot.
       */
      private void animateSeparator(final View separator)
      {
         separator.animate().//
               scaleX(0.1f).//
               setDuration(10).//
               withEndAction(new Runnable()
               {
                  @Override
                  public void run()
                  {
                     separator.animate().//
                           alpha(1f).//
                           scaleX(1f).//
                           setDuration(1500).//
                           start();
                  }
               }).//
               start();
      }

      /**
       * Hides the label at half size in 10 ms, fades it in while growing to three times its size
       * over 200 ms, then settles back to normal size over another 200 ms, a pop of about 410 ms.
       */
      private void popLabel(final TextView label)
      {
         label.animate().//
               alpha(0f).//
               scaleX(0.5f).//
               scaleY(0.5f).//
               setDuration(10).//
               withEndAction(new Runnable()
               {
                  @Override
                  public void run()
                  {

                     label.animate().//
                           alpha(1f).//
                           scaleX(3f).//
                           scaleY(3f).//
                           setDuration(200).//
                           withEndAction(new Runnable()
                           {
                              @Override
                              public void run()
                              {
                                 label.animate().//
                                       scaleX(1f).//
                                       scaleY(1f).//
                                       setDuration(200).//
                                       start();
                              }
                           }).//
                           start();
                  }
               }).//
               start();
      }

      /**
       * Short 30 ms buzz used with each slam-in; Vibrator.vibrate needs the VIBRATE permission
       * declared for the app.
       */
      private void vibratePhone()
      {
         Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
         vibrator.vibrate(30);
      }

      /**
       * Jolts the card vertically through 0, 25, -25, 25, -25, 15, -15, 6, -6 and back to 0 pixels
       * within 300 ms, a shake that dies down.
       */
      private void shakeScreen(View rowView)
      {
         ObjectAnimator.ofFloat(rowView, "translationX", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);

         ObjectAnimator.ofFloat(rowView, "translationY", 0, 25, -25, 25, -25, 15, -15, 6, -6, 0).setDuration(300).start();
      }

      /**
       * Schedules one burst 500 ms ahead and lowers the counter at once; the burst recurses while
       * the counter is positive. From 3: the call lowers it to 2, burst one sees 2 and calls again
       * (to 1), burst two sees 1 and calls again (to 0), burst three sees 0 and stops, so three
       * bursts about 500 ms apart.
       */
      private void fireworks(final View emiterView, final int widthPixels, final int heightPixels, final Random random)
      {
         emiterView.postDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               // Each burst moves the emitter to a random point on the display, between 0 and 1079
               // by 0 and 1919 on a 1080 by 1920 screen; nextInt needs both sizes above zero.
               emiterView.setX(random.nextInt(widthPixels));
               emiterView.setY(random.nextInt(heightPixels));
               // A pool of 50 star particles, each living 1500 ms, scaled 1 to 2 times, drifting
               // slowly and spinning 90 to 180 degrees per second, fading over the last 200 ms;
               // oneShot emits 30 of them from the emitter.
               ParticleSystem particleSystem = new ParticleSystem(activity, 50, R.drawable.star, 1500);
               particleSystem.setScaleRange(1, 2);
               particleSystem.setSpeedRange(0.1f, 0.25f);
               particleSystem.setRotationSpeedRange(90, 180);
               particleSystem.setFadeOut(200, new AccelerateInterpolator());
               particleSystem.oneShot(emiterView, 30);

               // Each burst adds a 20 ms buzz, shorter than the 30 ms one in vibratePhone.
               Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
               vibrator.vibrate(20);

               if (fireworkCount > 0)
               {
                  fireworks(emiterView, widthPixels, heightPixels, random);
               }
            }
         }, 500L);

         // The decrement runs when the burst is scheduled, not when it fires, so the check inside
         // the runnable already sees the lowered count.
         fireworkCount--;
      }
   }

}
