/*
 * Turns a push payload into a system notification plus a stored notification record, after running
 * it through the background job library. The path runs from scheduleNow to onRunJob and then
 * prepareNotification. prepareNotification chooses title, body, avatar and notification id from
 * the numeric "msg_type_id", and may stop early on a disabled preference or a self-triggered
 * event. For chat messages, saveChatMessage first writes the message and conversation to Realm.
 * For any event tied to a recipient id, doesMatchingAccountExist must find that user among the
 * device's accounts before anything is shown.
 */
package io.utk.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import hugo.weaving.DebugLog;

import io.realm.Realm;
import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.gcm.notification.NotificationHelperFactory;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.messaging.MessageListUtilities;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.Message;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.ui.features.user.model.Notification;
import io.utk.util.API;
import io.utk.util.BundleUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.PreferenceUtils;

import org.json.JSONException;

public class GcmIntentService extends Job{

    /**
     * Schedules a job to show the notification.
     * @param extras The {@link PersistableBundleCompat} containing notification data.
     */
    public static void scheduleNow(PersistableBundleCompat extras) {
        // Builds a one-off request carrying the push extras and schedules it with startNow, so it
        // runs as soon as the job manager can rather than after a delay. The tag string is how the
        // job library identifies this job type.
        new JobRequest.Builder("GcmIntentService.Tag")
                .addExtras(extras)
                .startNow()
                .build()
                .schedule();
    }

    @Override
    protected Result onRunJob(Params params) {
        // The extras are the same PersistableBundleCompat passed to scheduleNow and are converted
        // back to a Bundle below.
        PersistableBundleCompat extras = params.getExtras();
        try {
            // Any exception from building, showing or saving the notification is caught and
            // logged. The job still returns SUCCESS, so a bad payload is reported as finished
            // rather than rescheduled.
            prepareNotification(BundleUtils.toBundle(extras));
        } catch (Exception e) {
            LogUtils.log(GcmIntentService.class, "Failed to show notification", e);
        }
        return Result.SUCCESS;
    }

    /**
     * Shows and saves a notification depending on the message type id of the received push.
     * @param data The data received from GCM, containing the "msg_type_id" and the notification data.
     */
    @DebugLog
    private void prepareNotification(Bundle data) {

        // The user preference defaults to true, so notifications show until the user explicitly
        // turns them off.
        if (!PreferenceUtils.getSavedBoolean(getContext(), "show_notifications", true)){
            return;
        }

        // Both a missing key and a non-integer value end processing here. This guard makes the
        // Integer.parseInt of the type id below unable to throw.
        if (!data.containsKey("msg_type_id") || !NumberUtils.isInteger(data.getString("msg_type_id", ""))) {
            LogUtils.log(GcmIntentService.class, "GCM messages doesn't contain a valid message type id ("
                    + data.getString("msg_type_id", "") + ")");
            return;
        }

        String subtitle = "";
        String title = "";
        String body = "";
        String avatarUrl = "";
        // SINGLE_TOP together with the full push bundle lets an already running activity receive
        // the tap with every original key, so it can decide where to route.
        Intent intent = new Intent(getContext(), UTKActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtras(data);

        // These stay at 0 unless a case sets them. A user id of 0 later means "no recipient
        // check".
        long notificationUserId = 0;
        int notificationId = 0;
        long notificationTimestamp = 0;

        int eventType = Integer.parseInt(data.getString("msg_type_id", "0"));

        switch (eventType){
            case 2: // follow
                // Self-action filter: if the follower is the followed user, nothing is shown. The
                // two different defaults ("id" and "other_id") mean a payload missing both keys is
                // never treated as a match. For example, me_id "5" with followed_by_id "5" returns
                // here.
                if (data.getString("me_id", "id").equals(data.getString("followed_by_id", "other_id"))){
                    return;
                }

                // The avatar is the follower's, while notificationUserId is the recipient's. The
                // account check below therefore uses me_id, not the follower.
                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("followed_by_id", "0")));
                notificationUserId = Long.parseLong(data.getString("me_id"));
                subtitle = data.getString("me_name", "");
                title = getContext().getString(R.string.notification_follow_title, data.getString("followed_by_name", ""));
                body = getContext().getString(R.string.notification_follow_body);
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 242;
                break;
            case 3: // like
                if (data.getString("liked_who_id", "id").equals(data.getString("liker_id", "other_id"))){
                    return;
                }
                // Content types in the payload start at 1, so 1 is subtracted to index
                // CONTENT_TITLES. For example, liked_what_type "2" reads CONTENT_TITLES[1].
                String likedContentType = AddContentTabs.CONTENT_TITLES[Integer.parseInt(data.getString("liked_what_type", "0")) - 1];
                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("liker_id", "0")));
                notificationUserId = Long.parseLong(data.getString("liked_who_id"));
                subtitle = data.getString("liked_who_name", "");
                title = getContext().getString(R.string.notification_like_title, data.getString("liker_name", ""), likedContentType);
                body = getContext().getString(R.string.notification_like_body, likedContentType);
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 243;
                break;
            case 4: // comment
                // Same self-action filter as follow and like: commenting on your own content
                // produces no notification.
                if (data.getString("commented_whose_id", "id").equals(data.getString("commenter_id", "other_id"))) {
                    return;
                }

                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("commenter_id", "0")));
                notificationUserId = Long.parseLong(data.getString("commented_whose_id"));
                subtitle = data.getString("commented_whose_name", "");
                title = getContext().getString(R.string.notification_comment_title, data.getString("commenter_name", ""),
                        AddContentTabs.CONTENT_TITLES[Integer.parseInt(data.getString("commented_what_type", "0")) - 1]);
                body = getContext().getString(R.string.notification_comment_body, data.getString("comment_msg", ""));
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 244;
                break;
            case 5: // comment reply
                // Replies are compared against the author of the parent comment, so replying to
                // your own comment stays silent.
                if (data.getString("commented_parent_author_id", "id").equals(data.getString("commenter_id", "other_id"))) {
                    return;
                }

                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("commenter_id", "0")));
                notificationUserId = Long.parseLong(data.getString("commented_parent_author_id"));
                subtitle = data.getString("commented_parent_author_name", "");
                title = getContext().getString(R.string.notification_comment_reply_title, data.getString("commenter_name", ""));
                body = getContext().getString(R.string.notification_comment_reply_body, data.getString("comment_msg", ""));
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 245;
                break;
            case 6: // message received
                // The message is stored before any display decision. A group message is therefore
                // still written to Realm even though the check below suppresses its notification.
                Message message = saveChatMessage(data);

                // A null result means the conversation type was neither personal nor group. Only
                // personal conversations go on to produce a visible notification.
                if (message == null || message.getConversationType() != Conversation.Type.PERSONAL) {
                    return;
                }

                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("messaging_sender_id", "0")));
                notificationUserId = Long.parseLong(data.getString("messaging_receiver_id"));
                subtitle = data.getString("messaging_receiver_name", "");
                title = getContext().getString(R.string.notification_new_message_title, data.getString("messaging_sender_name", ""));
                // The body uses a preview computed from the stored Message object rather than a
                // raw payload field.
                body = getContext().getString(R.string.notification_new_message_body, MessageListUtilities.getPreviewText(message, getContext()));
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 246;
                break;
            case 7: // diamonds received
                // Here both the avatar and the recipient are the receiving user, since the sender
                // is only shown by name in the body.
                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("diamonds_receiver_id", "0")));
                notificationUserId = Long.parseLong(data.getString("diamonds_receiver_id"));
                subtitle = data.getString("diamonds_receiver_name", "");
                title = getContext().getString(R.string.notification_diamonds_receive_title, data.getString("diamonds_amount", ""));
                body = getContext().getString(R.string.notification_diamonds_receive_body, data.getString("diamonds_sender_name", ""));
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 247;
                break;
            case 8: // content deleted by admin
                // No avatarUrl is set for admin deletions, so the empty default is what gets shown
                // and saved.
                String deletedContentType = AddContentTabs.CONTENT_TITLES[Integer.parseInt(data.getString("deleted_what_type", "0")) - 1];
                notificationUserId = Long.parseLong(data.getString("deleted_whose_id"));
                subtitle = data.getString("deleted_whose_name", "");
                title = getContext().getString(R.string.notification_content_deleted_title, deletedContentType);
                body = getContext().getString(R.string.notification_content_deleted_body, data.getString("delete_reason", ""));
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 248;
                break;
            case 20: // update available
                // This case only logs. The fields keep their empty defaults and notificationUserId
                // stays 0, so execution continues to the shared display and save steps.
                LogUtils.log(GcmIntentService.class, "Update available gcm received!");
                break;
            case 10: // rank promoted
                int newRank = Integer.parseInt(data.getString("rank_new_rank", "0"));
                // Ranks are also 1-based in the payload. For example, rank_new_rank "3" selects
                // the third entry of ranks_names.
                String rankName = getContext().getResources().getStringArray(R.array.ranks_names)[newRank - 1];
                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("rank_new_who_id", "0")));
                notificationUserId = Long.parseLong(data.getString("rank_new_who_id"));
                subtitle = data.getString("rank_new_who_name", "");
                title = getContext().getString(R.string.notification_new_rank_title);
                body = getContext().getString(R.string.notification_new_rank_body, rankName);
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 250;
                break;
            // All seven type ids share one branch. The content type comes from "upload_type", not
            // from the message type id. notificationUserId is left at 0, so upload notifications
            // skip the account check.
            case 21: // new uploads
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
                int uploadType = Integer.parseInt(data.getString("upload_type", "0"));
                long uploadId = Long.parseLong(data.getString("upload_id", "0"));
                String uploadTypeString = AddContentTabs.CONTENT_TITLES[uploadType - 1];
                String uploadName = data.getString("upload_name", "");
                String uploaderName = data.getString("uploader_name", "");
                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("uploader_id", "0")));
                title = getContext().getString(R.string.notification_new_upload_title, uploaderName, uploadTypeString);
                body = getContext().getString(R.string.notification_new_upload_body, uploadName);
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 260;
                break;
            case 30: // achievement

                subtitle = data.getString("achievement_user_name", "");
                String achievementName = data.getString("achievement_name", "");
                // Unlike the other cases, the default here is an empty string. Both this parse and
                // the one on the next line need the user id to be present and numeric.
                avatarUrl = String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, Long.parseLong(data.getString("achievement_user_id", "")));
                notificationUserId = Long.parseLong(data.getString("achievement_user_id"));

                title = getContext().getString(R.string.notification_achievement_title);
                body = getContext().getString(R.string.notification_achievement_body, achievementName);
                notificationTimestamp = System.currentTimeMillis();
                notificationId = 300;
                break;
            // Unknown type ids return before anything is shown or saved.
            default:
                LogUtils.log(GcmIntentService.class, "Not showing notification because msg id is not implemented");
                return;
        }

        // Only display if a matching user is logged in
        if (notificationUserId != 0 && !doesMatchingAccountExist(notificationUserId)) {
            return;
        }

        // The notification is displayed before it is stored, so a failed save still leaves it
        // visible.
        NotificationHelperFactory.create(getContext())
                .showNotification(eventType, title, body, subtitle, avatarUrl, intent, notificationId);

        try {
            Notification notification = new Notification(data, 1, eventType, 0,
                    subtitle, avatarUrl, title, body, notificationTimestamp);
            // The Notification is built from the same computed strings and timestamp that were
            // displayed. A JSONException while building or saving it is logged and does not undo
            // the display.
            notification.save(getContext());
        } catch (JSONException e) {
            LogUtils.log(GcmIntentService.class, "Failed to save gcm notification", e);
        }
    }

    private Message saveChatMessage(Bundle data) {
        // Get the correct object for the conversation the notification is for from the message data
        MessageNotificationParser.ParseResult parseResult;
        // The conversation type is read from "messaging_type" and mapped with fromInt. Only
        // PERSONAL and GROUP have parsers below.
        Conversation.Type conversationType = Conversation.Type.fromInt(Integer.parseInt(data.getString("messaging_type")));

        if (conversationType == Conversation.Type.PERSONAL) {
            parseResult = MessageNotificationParser.parsePersonalMessageNotification(data);
        } else if (conversationType == Conversation.Type.GROUP) {
            parseResult = MessageNotificationParser.parseGroupMessageNotification(data);
        } else {
            LogUtils.log(GcmIntentService.class, "Received notification for unsupported message type.");
            return null;
        }

        // Finally add the message object to Realm
        Realm realm = null;
        try {
            // Realm is initialised with the job's context before getDefaultInstance, because this
            // code runs in a background job and not only inside the UI.
            Realm.init(getContext());
            realm = Realm.getDefaultInstance();
            // The message and its conversation are written in one transaction, so either both rows
            // are stored or neither is.
            realm.executeTransaction(updatedRealm -> {
                updatedRealm.copyToRealmOrUpdate(parseResult.getMessage());

                // Copy the conversation for every logged in participant of a group conversation
                if (parseResult.getConversation().getConversationType() == Conversation.Type.GROUP) {
                    // For group chats, the conversation object is re-stamped with each logged-in
                    // participant's id before each copy. Each copyToRealmOrUpdate writes the
                    // current state, so every account on the device gets its own conversation row.
                    for (long meId : MessageNotificationParser.findAllLoggedInParticipants(updatedRealm, parseResult.getConversation().getId())) {
                        RealmConversation conversationCopy = parseResult.getConversation();
                        conversationCopy.setMeUid(meId);
                        updatedRealm.copyToRealmOrUpdate(conversationCopy);
                    }
                } else {
                    updatedRealm.copyToRealmOrUpdate(parseResult.getConversation());
                }
            });
        } catch (Throwable e) {
            // Storage failures are caught and only logged, so the caller still receives the parsed
            // message and can show the notification.
            LogUtils.log(GcmIntentService.class, "Failed to add message to realm database", e);
        } finally {
            if (realm != null) {
                // The instance obtained from getDefaultInstance is closed on every path, including
                // after a failed transaction. A null check covers a failure before the instance
                // was obtained.
                realm.close();
            }
        }

        // Returns the parsed message whether or not it was stored. A null return happens only for
        // unsupported conversation types.
        return parseResult.getMessage();
    }

    /**
     * Checks whether the notification is intended for a logged in user. If either there is no user
     * logged in or the logged in user does not match the given uid, then this will return false, true otherwise.
     * @param toUid The uid to check for
     * @return true, if the receiver is logged in, otherwise false.
     */
    @SuppressLint("MissingPermission")
    private boolean doesMatchingAccountExist(long toUid) {
        AccountManager am = AccountManager.get(getContext());
        // Only accounts of the app's own account type are considered. Each stores its user id as
        // the "USER_ID" user data string.
        Account[] accounts = am.getAccountsByType("io.utk.account");

        if (accounts.length == 0) {
            LogUtils.log(GcmIntentService.class, "Skipping notification because no user is logged in.");
        } else {
            for (Account account : accounts) {
                String uid = am.getUserData(account, "USER_ID");
                // The null and isLong checks keep parseLong from throwing on a malformed stored
                // id. For example, accounts with "12" and "40" and toUid 40 return true on the
                // second account.
                if (uid != null && NumberUtils.isLong(uid) && Long.parseLong(uid) == toUid) {
                    return true;
                }
            }
        }
        // This line is reached both when there are no accounts and when no account matched, so the
        // first case logs twice.
        LogUtils.logv(GcmIntentService.class, "No matching logged in user for uid " + toUid + " found.");
        return false;
    }

}
