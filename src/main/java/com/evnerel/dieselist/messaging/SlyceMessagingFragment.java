/*
 * Keeps three structures in step: messages (oldest first), the MessageItem made for each message
 * at the same index, and an identity map from message to item. replaceMessages rebuilds them and
 * reuses items by reference; addNewMessage inserts one row. Both recompute the grouping flags of
 * the rows around each change. Paging is a handshake: askFirstPage asks once when both the view
 * and the host's listener exist, scrolling to the top asks again while moreMessagesExist, and
 * loadingMoreMessages stays true until the host answers through replaceMessages.
 */
package com.evnerel.dieselist.messaging;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.AndroidAttributes;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.ShareProfileActivity;
import com.evnerel.dieselist.messaging.listeners.LoadMoreMessagesListener;
import com.evnerel.dieselist.messaging.listeners.UserSendsMessageListener;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.ReadStatusMessage;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.addfriendItem.AddFriendViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.externalUser.media.MessageExternalUserMediaViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.externalUser.text.MessageExternalUserTextViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.general.generalText.MessageGeneralTextViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.internalUser.media.MessageInternalUserViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.internalUser.text.MessageInternalUserTextViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.readStatus.ReadStatusViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.social.SocialViewHolder;
import com.evnerel.dieselist.messaging.message.messageItem.spinner.SpinnerViewHolder;
import com.evnerel.dieselist.messaging.utils.CustomSettings;
import com.evnerel.dieselist.messaging.view.text.FontEditText;
import com.google.firebase.database.DatabaseReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * The chat of a room: the list of its messages, each shown by the {@link MessageItem} it makes, and an
 * input bar (picture, GIF, Facebook profile, text and send). The host fills the list: it loads pages of older messages
 * when asked through the {@link LoadMoreMessagesListener} (once the list is shown, then each time it is
 * scrolled to the top while older messages exist), adds the new ones, and is told what the user sends
 * through the {@link UserSendsMessageListener}.
 */
public class SlyceMessagingFragment extends Fragment {

    /**
     * Passed to the image picker, which receives the result through onActivityResult below.
     */
    private static final int PICTURE_REQUEST_CODE = 2;

    /** The request code that the host activity's onActivityResult waits for with the shared profile. */
    private static final int SHARE_PROFILE_REQUEST_CODE = 1;

    /**
     * The list of the rows. Its {@link #observable} tells every row of a change: the rows observe it.
     */
    public final class MessagesAdapter extends RecyclerView.Adapter<MessageViewHolder> {

        /**
         * java.util.Observable only notifies after setChanged, so the change flag is set here to
         * make every notifyObservers call reach the rows.
         */
        public final Observable observable = new Observable() {
            @Override
            public void notifyObservers(Object data) {
                setChanged();
                super.notifyObservers(data);
            }
        };

        @Override
        public int getItemViewType(int position) {
            // The view type is the ordinal of the item's type, and onCreateViewHolder turns it
            // back into a type through MessageItemType.values, so the two must index the same
            // order.
            return messageItems.get(position).getMessageItemType().ordinal();
        }

        @NonNull
        @Override
        public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            switch (MessageItemType.values[viewType]) {
                case INCOMING_MEDIA:
                    return new MessageExternalUserMediaViewHolder(inflater.inflate(R.layout.message_scout_media, parent, false), customSettings);
                case INCOMING_TEXT:
                    return new MessageExternalUserTextViewHolder(inflater.inflate(R.layout.message_scout_text, parent, false), customSettings);
                case OUTGOING_MEDIA:
                    return new MessageInternalUserViewHolder(inflater.inflate(R.layout.message_user_media, parent, false), customSettings);
                case OUTGOING_TEXT:
                    return new MessageInternalUserTextViewHolder(inflater.inflate(R.layout.message_user_text, parent, false), customSettings);
                case SPINNER:
                    return new SpinnerViewHolder(inflater.inflate(R.layout.message_spinner, parent, false), customSettings);
                case GENERAL_TEXT:
                    return new MessageGeneralTextViewHolder(inflater.inflate(R.layout.message_general_text, parent, false), customSettings);
                case ACTION:
                    return new ActionViewHolder(inflater.inflate(R.layout.message_action, parent, false), customSettings);
                case ADD_FRIEND:
                // Both friend states use the same row layout; the bound item decides what it
                // shows.
                case CONNECTED_FRIEND:
                    return new AddFriendViewHolder(inflater.inflate(R.layout.message_add_friend, parent, false), customSettings);
                case READ_STATUS:
                    return new ReadStatusViewHolder(inflater.inflate(R.layout.message_read_status, parent, false), customSettings);
                case INCOMING_SOCIAL:
                case OUTGOING_SOCIAL:
                    return new SocialViewHolder(inflater.inflate(R.layout.message_social, parent, false), customSettings);
                default:
                    // A type with no layout here throws as soon as such a row is created.
                    throw new IllegalArgumentException("No row for " + MessageItemType.values[viewType]);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull MessageViewHolder holder, int position) {
            final MessageItem messageItem = messageItems.get(position);
            // The holder keeps its item so that onViewRecycled can release it.
            holder.messageItem = messageItem;
            messageItem.buildMessageItem(holder, getActivity());
        }

        @Override
        public void onViewRecycled(@NonNull MessageViewHolder holder) {
            // The item is released before the holder, and the link is cleared so that a recycled
            // holder never points at an old item.
            if (holder.messageItem != null) {
                holder.messageItem.onViewRecycled();
                holder.messageItem = null;
            }
            holder.onViewRecycled();
        }

        @Override
        public int getItemCount() {
            return messageItems.size();
        }
    }

    public String roomKey;

    public DatabaseReference currentMembers;

    /**
     * Set to false by closeBitmojiView.
     */
    public boolean isBitmojiStickerVisible;

    /**
     * The same length and order as messageItems; index i of one matches index i of the other.
     */
    private final List<Message> messages = new ArrayList<>();

    private final List<MessageItem> messageItems = new ArrayList<>();

    /**
     * Keyed by reference: two messages that are equal still get separate items, and Message.equals
     * is never used here.
     */
    private final Map<Message, MessageItem> itemsByMessage = new IdentityHashMap<>();

    private final CustomSettings customSettings = new CustomSettings();

    /**
     * Created with the fragment, so it outlives its views and is attached again in each
     * onCreateView.
     */
    private final MessagesAdapter adapter = new MessagesAdapter();

    /**
     * Kept so that watchers added at any time are attached again to each new entry field.
     */
    private final List<TextWatcher> textWatchers = new ArrayList<>();

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private View loader;

    private TextView pictureButton;

    private TextView gifButton;

    private TextView shareProfileButton;

    private FontEditText entryField;

    private TextView sendButton;

    private LoadMoreMessagesListener loadMoreMessagesListener;

    private UserSendsMessageListener userSendsMessageListener;

    private AndroidAttributes.ImagePicker imagePicker;

    private int styleResource;

    /**
     * Set by the host; while false, scrolling to the top asks for nothing.
     */
    private boolean moreMessagesExist;

    /**
     * True from loadMoreMessages until replaceMessages, so that scrolling near the top does not
     * ask for the same page again.
     */
    private boolean loadingMoreMessages;

    /**
     * Never reset, so a view created again for the same fragment does not ask for the first page a
     * second time.
     */
    private boolean firstPageAsked;

    private boolean pictureButtonVisible;

    private boolean chatEnabled = true;

    private boolean gifEnable;

    /**
     * A new message from this user always scrolls the list to the end.
     */
    private String defaultUserId;

    private String defaultAvatarUrl;

    private String defaultDisplayName;

    private String friendsMojiUserId;

    /**
     * Meant to record, for Friendmoji, the Snapchat external id of the Snapchat user logged in on this device
     * under chat/users/&lt;me&gt;/snapchat_external_id. That id comes from Snap Kit's user-data query, which the
     * app's Snap Kit does not offer: nothing is recorded.
     */
    public static void loadExternalId(Activity activity) {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The colours are computed before inflating, so the background and the rows created next
        // use the current style.
        applyStyle(inflater.getContext());
        final View view = inflater.inflate(R.layout.slyce_messaging_fragment, container, false);
        recyclerView = view.findViewById(R.id.slyce_messaging_recycler_view);
        loader = view.findViewById(R.id.slyce_messaging_loader);
        pictureButton = view.findViewById(R.id.slyce_messaging_image_view_snap);
        gifButton = view.findViewById(R.id.slyce_messaging_text_view_gif);
        shareProfileButton = view.findViewById(R.id.slyce_messaging_image_view_share_profile);
        entryField = view.findViewById(R.id.slyce_messaging_edit_text_entry_field);
        sendButton = view.findViewById(R.id.slyce_messaging_image_view_send);

        layoutManager = new LinearLayoutManager(inflater.getContext());
        // Stacking from the end keeps a short conversation at the bottom, next to the input bar.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(customSettings.backgroudColor);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // A negative dy means the list is moving toward older messages; for example, the
                // next page is asked only when row 0 is visible, more pages exist and none is
                // loading.
                if (dy < 0 && moreMessagesExist && !loadingMoreMessages && layoutManager.findFirstVisibleItemPosition() == 0) {
                    loadMoreMessages();
                }
            }
        });

        // Watchers added while there was no view are attached here.
        for (TextWatcher textWatcher : textWatchers) {
            entryField.addTextChangedListener(textWatcher);
        }
        entryField.setOnCommitContentListener(new FontEditText.OnCommitContentListener() {
            @Override
            public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts, String[] contentMimeTypes) {
                // The return value tells the keyboard whether the content was taken; false lets it
                // fall back to its own handling.
                return sendKeyboardContent(inputContentInfo, flags, contentMimeTypes);
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String text = entryField.getText().toString();
                // Only a strictly empty text is ignored; text made of spaces is sent. With no
                // listener the text stays in the field.
                if (text.isEmpty() || userSendsMessageListener == null) {
                    return;
                }
                // The field is cleared before the listener runs, so the listener gets the text and
                // the field is already empty.
                entryField.setText("");
                userSendsMessageListener.onUserSendsTextMessage(text);
            }
        });
        pictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickPicture();
            }
        });
        gifButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening marks the GIF input as open, focuses the field and shows the keyboard;
                // closing hides the keyboard and clears the mark.
                if (gifEnable) {
                    closeGifView();
                    setGifEnable(false);
                } else {
                    setGifEnable(true);
                    entryField.requestFocus();
                    getInputMethodManager().showSoftInput(entryField, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        shareProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started from the activity: a fragment's request code would not reach the activity as is
                requireActivity().startActivityForResult(new Intent(getActivity(), ShareProfileActivity.class), SHARE_PROFILE_REQUEST_CODE);
            }
        });
        // Applies the picture button and enabled states set before the view existed.
        showInputBarState();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view exists now, so the first page can be asked if the host's listener is already
        // set.
        askFirstPage();
    }

    @Override
    public void onDestroyView() {
        // The views are dropped with the view; the setters check for null and only keep their
        // values until the next onCreateView.
        recyclerView = null;
        layoutManager = null;
        loader = null;
        pictureButton = null;
        gifButton = null;
        shareProfileButton = null;
        entryField = null;
        sendButton = null;
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker exists only after pickPicture has been called; other results are only passed
        // to the parent.
        if (imagePicker != null) {
            imagePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    public MessagesAdapter getAdapter() {
        return adapter;
    }

    /**
     * The progress shown over the list until the host hides it.
     */
    public View getLoader() {
        // Null while the fragment has no view.
        return loader;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * The messages shown, oldest first. The host may change it, then hand it to {@link #replaceMessages}.
     */
    public List<Message> getMessages() {
        // The live list, not a copy, so changes show only once replaceMessages or addNewMessage
        // runs.
        return messages;
    }

    /**
     * Shows these messages instead, then scrolls so that the one at {@code upTo} (the last of the page
     * just put at the top) is the first visible: the first page ends up at the bottom of the list.
     */
    public void replaceMessages(List<Message> messages, int upTo) {
        // The copy is skipped when the host passes this same list back: clearing it first would
        // empty the source too.
        if (messages != this.messages) {
            this.messages.clear();
            this.messages.addAll(messages);
        }
        // Items found here by reference are reused with their observer registration; those left
        // over afterwards belong to removed messages and stop observing below.
        final Map<Message, MessageItem> previousItems = new IdentityHashMap<>(itemsByMessage);
        itemsByMessage.clear();
        messageItems.clear();
        for (Message message : this.messages) {
            MessageItem messageItem = previousItems.remove(message);
            if (messageItem == null) {
                messageItem = message.toMessageItem(getActivity());
                adapter.observable.addObserver(messageItem);
            }
            itemsByMessage.put(message, messageItem);
            messageItems.add(messageItem);
        }
        for (MessageItem messageItem : previousItems.values()) {
            adapter.observable.deleteObserver(messageItem);
        }
        // Every row is recomputed, because a page put at the top changes the neighbours of the old
        // first row.
        for (int index = 0; index < messageItems.size(); index++) {
            setConsecutive(index);
        }
        // The page has been answered, so scrolling to the top may ask again.
        loadingMoreMessages = false;
        adapter.notifyDataSetChanged();
        if (layoutManager != null && !messageItems.isEmpty()) {
            // The position is clamped to the list: upTo 25 with 10 rows scrolls to row 9, and a
            // negative upTo to row 0.
            layoutManager.scrollToPositionWithOffset(Math.max(0, Math.min(upTo, messageItems.size() - 1)), 0);
        }
    }

    /**
     * Adds a message at the end of the conversation, above the read status row. The list follows it when
     * it was showing the end, or when the message is the user's.
     */
    public void addNewMessage(Message message) {
        // Measured before the insert. The last two rows count as the end, so a visible read status
        // row still counts; for example, with 10 rows and row 8 last visible, the list follows.
        final boolean wasShowingEnd = layoutManager != null && layoutManager.findLastVisibleItemPosition() >= messageItems.size() - 2;
        int index = messages.size();
        // A read status row stays last: with [a, b, status], the new message goes to index 2 and
        // the status row moves to 3.
        if (index > 0 && messages.get(index - 1) instanceof ReadStatusMessage) {
            index--;
        }
        final MessageItem messageItem = message.toMessageItem(getActivity());
        adapter.observable.addObserver(messageItem);
        messages.add(index, message);
        messageItems.add(index, messageItem);
        itemsByMessage.put(message, messageItem);
        // The new row gets its flags, and the row before it may stop being the last of its group,
        // so it is recomputed and rebound.
        setConsecutive(index);
        adapter.notifyItemInserted(index);
        if (index > 0) {
            setConsecutive(index - 1);
            adapter.notifyItemChanged(index - 1);
        }
        // The list scrolls when it was already at the end, or when the message's user id equals
        // the current user's id.
        if (recyclerView != null && (wasShowingEnd || (defaultUserId != null && defaultUserId.equals(message.getUserId())))) {
            recyclerView.scrollToPosition(messageItems.size() - 1);
        }
    }

    /**
     * Asks the host for the previous page of messages.
     */
    public void loadMoreMessages() {
        // Without a listener, the loading flag stays false and nothing is asked.
        if (loadMoreMessagesListener != null) {
            loadingMoreMessages = true;
            loadMoreMessagesListener.loadMoreMessages();
        }
    }

    public boolean isMoreMessagesExist() {
        return moreMessagesExist;
    }

    /**
     * The host must update this after each page: while it stays true, each scroll to the top asks
     * again.
     */
    public void setMoreMessagesExist(boolean moreMessagesExist) {
        this.moreMessagesExist = moreMessagesExist;
    }

    public void setLoadMoreMessagesListener(LoadMoreMessagesListener loadMoreMessagesListener) {
        this.loadMoreMessagesListener = loadMoreMessagesListener;
        // With the view already there, setting the listener asks for the first page.
        askFirstPage();
    }

    public void setOnSendMessageListener(UserSendsMessageListener userSendsMessageListener) {
        this.userSendsMessageListener = userSendsMessageListener;
    }

    public void addTextChangedListener(TextWatcher textWatcher) {
        textWatchers.add(textWatcher);
        // A watcher added while a view exists is attached now and also to every later entry field.
        if (entryField != null) {
            entryField.addTextChangedListener(textWatcher);
        }
    }

    /**
     * The colours of the list are read from this style (its window background and accent colour).
     */
    public void setStyle(int styleResource) {
        this.styleResource = styleResource;
        if (recyclerView != null) {
            applyStyle(recyclerView.getContext());
            recyclerView.setBackgroundColor(customSettings.backgroudColor);
            // The rows take their colours when created
            recyclerView.setAdapter(null);
            recyclerView.setAdapter(adapter);
        }
    }

    public void setPictureButtonVisible(boolean pictureButtonVisible) {
        this.pictureButtonVisible = pictureButtonVisible;
        // Applied at once when the view exists; otherwise in the next onCreateView.
        showInputBarState();
    }

    public void setChatEnabled(boolean chatEnabled) {
        this.chatEnabled = chatEnabled;
        showInputBarState();
    }

    public void setDefaultUserId(String defaultUserId) {
        // Compared with each new message's user id in addNewMessage to decide whether to scroll.
        this.defaultUserId = defaultUserId;
    }

    public void setDefaultAvatarUrl(String defaultAvatarUrl) {
        this.defaultAvatarUrl = defaultAvatarUrl;
    }

    public void setDefaultDisplayName(String defaultDisplayName) {
        this.defaultDisplayName = defaultDisplayName;
    }

    /**
     * The user whose Friendmoji go with the current user's (the other member of a one-to-one room).
     */
    public void setFriendsMoji(String friendsMojiUserId) {
        this.friendsMojiUserId = friendsMojiUserId;
    }

    /**
     * Whether the GIF input is open: the keyboard, whose GIFs are sent as they are picked.
     */
    public boolean isGifEnable() {
        return gifEnable;
    }

    public void setGifEnable(boolean gifEnable) {
        this.gifEnable = gifEnable;
        if (gifButton != null) {
            // The selected state shows whether the GIF input is open.
            gifButton.setSelected(gifEnable);
        }
    }

    public void closeGifView() {
        if (entryField != null) {
            // Hides the keyboard; without a view it does nothing, and the GIF flag is left
            // unchanged.
            getInputMethodManager().hideSoftInputFromWindow(entryField.getWindowToken(), 0);
        }
    }

    public void closeBitmojiView() {
        isBitmojiStickerVisible = false;
    }

    /**
     * Asks the first page once both the list and the host's listener are there, after the current work of
     * the main thread.
     */
    private void askFirstPage() {
        final View view = getView();
        // The first page is asked only once, and only when both the view and the listener are
        // there, whichever of the two arrives last.
        if (view != null && loadMoreMessagesListener != null && !firstPageAsked) {
            firstPageAsked = true;
            // Posting delays the call until after the current main-thread work, so the host is not
            // called back from inside onViewCreated or the setter.
            view.post(new Runnable() {
                @Override
                public void run() {
                    loadMoreMessages();
                }
            });
        }
    }

    /**
     * Two messages group only when they share a source other than GENERAL and the same user id
     * (TextUtils.equals treats two nulls as equal). For example, two incoming messages from user 7
     * group; an incoming message then an outgoing one do not.
     */
    private static boolean fromSameSource(Message message, Message other) {
        return message != null && other != null && message.getSource() != null && message.getSource() != MessageSource.GENERAL
            && message.getSource() == other.getSource() && TextUtils.equals(message.getUserId(), other.getUserId());
    }

    /**
     * The first flag depends on the previous row and the last flag on the next one; at either end
     * the missing neighbour is null, so the edge rows always count as first or last.
     */
    private void setConsecutive(int index) {
        final Message message = messageItems.get(index).getMessage();
        final Message previous = index > 0 ? messageItems.get(index - 1).getMessage() : null;
        final Message next = index < messageItems.size() - 1 ? messageItems.get(index + 1).getMessage() : null;
        messageItems.get(index).setIsFirstConsecutiveMessageFromSource(!fromSameSource(message, previous));
        messageItems.get(index).setIsLastConsecutiveMessageFromSource(!fromSameSource(message, next));
    }

    private void applyStyle(Context context) {
        // With no style set, the context's own theme is read.
        final Context styled = styleResource != 0 ? new ContextThemeWrapper(context, styleResource) : context;
        // A window background that is a drawable and not a colour falls back to white.
        customSettings.backgroudColor = themeColor(styled, android.R.attr.windowBackground, ContextCompat.getColor(context, R.color.white));
        customSettings.externalUsernameTextColor = themeColor(styled, androidx.appcompat.R.attr.colorAccent, ContextCompat.getColor(context, R.color.text_pink));
        customSettings.externalBubbleBackgroundColor = ContextCompat.getColor(context, R.color.white);
        customSettings.externalBubbleTextColor = ContextCompat.getColor(context, R.color.regular_black);
        customSettings.localBubbleBackgroundColor = ContextCompat.getColor(context, R.color.background_navy_light);
        customSettings.localBubbleTextColor = ContextCompat.getColor(context, R.color.white);
        customSettings.timestampColor = ContextCompat.getColor(context, R.color.regular_grey);
    }

    private static int themeColor(Context context, int attribute, int defaultColor) {
        final TypedValue value = new TypedValue();
        // With resolveRefs set to true, references are followed; then only a colour value is used,
        // and anything else gives the default.
        if (context.getTheme().resolveAttribute(attribute, value, true) && value.type >= TypedValue.TYPE_FIRST_COLOR_INT
            && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return defaultColor;
    }

    private void showInputBarState() {
        // All the bar's views are set and cleared together, so a null entry field means there is
        // no view to update.
        if (entryField == null) {
            return;
        }
        pictureButton.setVisibility(pictureButtonVisible ? View.VISIBLE : View.GONE);
        // When chat is disabled, all five controls stop taking input and are dimmed to 40%
        // opacity.
        for (View view : new View[] { entryField, sendButton, pictureButton, gifButton, shareProfileButton }) {
            view.setEnabled(chatEnabled);
            view.setAlpha(chatEnabled ? 1f : 0.4f);
        }
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * A photo from the camera or the gallery, or the user's Bitmoji: sent with its size once picked.
     */
    private void pickPicture() {
        // A new picker is made for each pick and kept, so that onActivityResult can hand it the
        // result.
        imagePicker = new AndroidAttributes.ImagePicker(this);
        imagePicker.pickGallery(PICTURE_REQUEST_CODE, new AndroidAttributes.ImagePicker.OnBitmapSelectedListener() {
            @Override
            public void onSelectedBitmap(Bitmap bitmap, final Uri uri, final int width, final int height) {
                final Activity activity = getActivity();
                // A detached fragment or a pick with no URI sends nothing.
                if (activity == null || uri == null) {
                    return;
                }
                // The Bitmoji is a remote PNG; photos are sent as JPEG
                final String mimeType = uri.getScheme() != null && uri.getScheme().startsWith("http") ? "image/png" : "image/jpeg";
                // The listener is always called on the UI thread, with the width and height as
                // text.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (userSendsMessageListener != null) {
                            userSendsMessageListener.onUserSendsMediaMessage(uri, String.valueOf(width), String.valueOf(height), mimeType);
                        }
                    }
                });
            }
        }, -1, -1, false, false, true);
    }

    /**
     * Sends an image or a GIF that the keyboard committed: its web link when the keyboard gives one,
     * otherwise its content URI.
     */
    private boolean sendKeyboardContent(InputContentInfoCompat inputContentInfo, int flags, String[] contentMimeTypes) {
        String mimeType = null;
        // The first accepted type that the content matches is used; with none, the content is
        // refused and the keyboard handles it.
        for (String contentMimeType : contentMimeTypes) {
            if (inputContentInfo.getDescription().hasMimeType(contentMimeType)) {
                mimeType = contentMimeType;
                break;
            }
        }
        if (mimeType == null || userSendsMessageListener == null || !chatEnabled) {
            return false;
        }
        // The read permission is requested only on API 25 and later, and only when the keyboard
        // set the grant flag; if the request fails, the content is refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception exception) {
                return false;
            }
        }
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the size is decoded, not the pixels. When the size can't be read, BitmapFactory
        // leaves -1, which is clamped to 0 below; for example, a 480 x 270 GIF is sent as "480"
        // and "270".
        options.inJustDecodeBounds = true;
        try (InputStream input = requireContext().getContentResolver().openInputStream(inputContentInfo.getContentUri())) {
            BitmapFactory.decodeStream(input, null, options);
        } catch (Exception exception) {
            return false;
        }
        // The keyboard's web link is preferred, and the content URI is used when it gives none.
        final Uri uri = inputContentInfo.getLinkUri() != null ? inputContentInfo.getLinkUri() : inputContentInfo.getContentUri();
        userSendsMessageListener.onUserSendsMediaMessage(uri, String.valueOf(Math.max(options.outWidth, 0)), String.valueOf(Math.max(options.outHeight, 0)), mimeType);
        return true;
    }
}
