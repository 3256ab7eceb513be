/*
 * Runs three background sync jobs on the IntentService worker thread: a full content refresh, a
 * single-channel fetch, and a fetch of the rest of one page's blocks. Each job creates a fresh
 * Dataset in store and fills it from ApiClient responses parsed into the alert models. It saves
 * that Dataset with ContentDatabaseHelper.saveSyncData, drops it, and posts one result event on
 * the Otto bus. The static syncing flag is set by the start methods and cleared when a job ends,
 * and start calls made while it is set are ignored. countUpdates seeds totalSteps and stepsLeft,
 * each parsing step decrements stepsLeft, and publishProgress turns the pair into a percentage
 * event. knownIds lists layout manager ids already stored locally, so layouts are fetched only for
 * ids not yet in it.
 */
package com.aldezo.main.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.aldezo.main.activities.ActivityAgentProfile;
import com.aldezo.main.alert.Alignment;
import com.aldezo.main.alert.AboutPage;
import com.aldezo.main.alert.Media;
import com.aldezo.main.alert.BlockLayout;
import com.aldezo.main.alert.ChannelStatus;
import com.aldezo.main.alert.ManagerElement;
import com.aldezo.main.alert.BlockLabel;
import com.aldezo.main.alert.Dataset;
import com.aldezo.main.alert.FieldValue;
import com.aldezo.main.alert.FontStyle;
import com.aldezo.main.alert.GroupConfig;
import com.aldezo.main.alert.BlockImage;
import com.aldezo.main.alert.Channel;
import com.aldezo.main.alert.Label;
import com.aldezo.main.alert.LayoutElement;
import com.aldezo.main.alert.SpacerElement;
import com.aldezo.main.alert.LayoutChild;
import com.aldezo.main.alert.BlockTextArea;
import com.aldezo.main.alert.ChannelGroup;
import com.aldezo.main.alert.AgentNotification;
import com.aldezo.main.alert.ImageElement;
import com.aldezo.main.alert.Block;
import com.aldezo.main.alert.ContentPage;
import com.aldezo.main.alert.TextAreaElement;
import com.aldezo.main.alert.BlocksRemaining;
import com.aldezo.main.alert.LabelElement;
import com.aldezo.main.alert.HelpPage;
import com.aldezo.main.alert.ChannelStatusType;
import com.aldezo.main.api.ApiClient;
import com.aldezo.main.api.JsonPathUtil;
import com.aldezo.main.api.SynchronizedIntList;
import com.aldezo.main.app.RefreshProgressEvent;
import com.aldezo.main.app.BlocksRemainingFetchedEvent;
import com.aldezo.main.app.ChannelFetchedEvent;
import com.aldezo.main.app.BusProvider;
import com.aldezo.main.app.ContentRefreshedEvent;
import com.aldezo.main.database.ContentDatabaseHelper;
import com.aldezo.main.util.DateFormatter;
import com.aldezo.main.module.ModuleTile;
import com.aldezo.main.prefs.AppPreferences;
import com.squareup.otto.Bus;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService hands intents to one worker thread one at a time, so a job's instance fields
 * (store, knownIds, serverTime and the step counters) are read and written by that one thread
 * while the job runs. The constructor registers the instance on the shared bus.
 */
public class UpdateIntentService extends IntentService {
    /**
     * Action string for the full refresh. Each action is built only by its matching static start
     * method and is matched again in onHandleIntent.
     */
    private static final String ACTION_FETCH_CONTENT_REFRESH = "com.aldezo.main.services.action.CONTENT_REFRESH";
    private static final String ACTION_FETCH_CHANNEL = "com.aldezo.main.services.action.CHANNEL_FETCH";
    private static final String ACTION_FETCH_BLOCKS_REMAINING = "com.aldezo.main.services.action.BLOCKS_REMAINING";
    /**
     * Extra keys for the page id and block id of a blocks-remaining fetch, and for the channel id
     * of a channel fetch. Each is read back with getInt in onHandleIntent.
     */
    private static final String PAGE_ID_TO_FETCH = "key_fetch_page_id";
    private static final String BLOCK_ID_REMAINING = "key_fetch_block_remaining_id";
    private static final String CHANNEL_ID_TO_FETCH = "key_fetch_channel_id";
    /**
     * Shared bus from BusProvider. Every job posts exactly one result event here at its end, and
     * publishProgress posts progress events during a refresh.
     */
    private Bus eventBus;
    /**
     * Dataset being built by the running job. It is created at the start of each job and set to
     * null at the end, and the parsing helpers read and append to it. Those helpers may run only
     * while a job has set it.
     */
    private Dataset store;
    /**
     * server_time taken from the last-modified response. It is written to preferences only after a
     * refresh has been saved successfully.
     */
    private String serverTime;
    /**
     * Layout manager ids known locally, loaded from the database in syncUpdates and fetchChannel.
     * fetchLayout appends each id it requests, and performContentRefresh clears the list and nulls
     * it when it finishes.
     */
    private List<Integer> knownIds;
    /**
     * Static, so it is shared by every instance and by the static start methods. The start methods
     * set it before calling startService, and each job sets it false when it ends.
     */
    private static boolean syncing = false;
    /**
     * Denominator for progress percentages. It is assigned only by countUpdates.
     */
    private int totalSteps;
    /**
     * Progress steps not yet done. It starts equal to totalSteps and moves toward zero, and
     * nothing stops it going below zero.
     */
    private int stepsLeft;

    /**
     * Tells parsePages whether the id array holds channel ids or page ids. That picks which
     * argument of getPages carries the ids, and whether each parsed page consumes a progress step.
     */
    private enum IdKind {channelIDs,PageIDs,}

    /**
     * Registration lets the bus deliver events to any subscriber methods this instance declares.
     */
    public UpdateIntentService() {
        super("UpdateService");
        eventBus = BusProvider.getInstance();
        eventBus.register(this);
    }

    /**
     * Starts a full refresh only when no job is marked running. When syncing is already true the
     * call does nothing, so the caller gets no event for it.
     */
    public static void startContentRefresh(Context context) {
        if (!syncing) {
            syncing = true;
            Intent intent = new Intent(context, UpdateIntentService.class);
            intent.setAction(ACTION_FETCH_CONTENT_REFRESH);
            context.startService(intent);
        }
    }

    /**
     * Fetches one channel, the pages under that channel, and the blocks of those pages into store.
     * It returns true whenever it finishes, and any failure is thrown to fetchChannel instead.
     */
    private boolean syncChannel(int channelId) throws IOException, JSONException, ServerException {
        // The channel id goes into a one-element array because getChannels and getPages take id
        // arrays.
        JSONArray channelIds = new JSONArray();
        channelIds.put(channelId);
        // parseChannels decrements stepsLeft per channel. countUpdates is not called in this job,
        // so publishProgress works from whatever totalSteps holds.
        store.setNewChannels(parseChannels(channelIds));
        // With IdKind.channelIDs the id is sent as a channel filter, and the parsed pages consume
        // no progress steps.
        ArrayList<ContentPage> pageModels = parsePages(channelIds, IdKind.channelIDs);
        JSONArray pageIds = new JSONArray();
        for (ContentPage pageModel : pageModels) {
            pageIds.put(pageModel.getPageId());
        }
        // fetchPageBlocks reads store.getNewPages(), so the pages must be added before it is
        // called.
        store.getNewPages().addAll(pageModels);
        // Loads the newest blocks and the pinned blocks of those pages, and any layouts not in
        // knownIds. This is why fetchChannel loads knownIds first.
        fetchPageBlocks();
        return true;
    }

    /**
     * Posts a RefreshProgressEvent with the share of steps done, rounded to a whole percent. It
     * posts nothing when the computed text is not an integer.
     */
    private void publishProgress() {
        // Computes -(stepsLeft*100/totalSteps - 100) in float, which is 100 minus the share still
        // left. With totalSteps 40 and stepsLeft 30: 30*100/40 = 75, 75 - 100 = -25, times -1 =
        // 25, so "25". Pattern "##" drops decimals by rounding, so totalSteps 30 and stepsLeft 10
        // give 66.67 and then "67". A stepsLeft of -4 out of 40 gives "110", since nothing clamps
        // the result. When totalSteps is 0 the division yields NaN or Infinity, and that text
        // fails isInteger.
        String percentText = new DecimalFormat("##").format(Float.parseFloat("" + ((((float) stepsLeft * 100) / totalSteps) - 100) * -1));
        RefreshProgressEvent progressEvent = new RefreshProgressEvent();
        // Guards against the NaN or Infinity text, which Integer.parseInt would reject.
        if (isInteger(percentText)) {
            progressEvent.setPercent(Integer.parseInt(percentText));
            eventBus.post(progressEvent);
        }
    }

    /**
     * Returns true exactly when Integer.parseInt accepts the text, such as "25" or "-3". It
     * returns false for text such as "2.5", an empty string, null, or a value beyond the int
     * range, because each of those throws NumberFormatException.
     */
    public static boolean isInteger(String input) {
        try {
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_FETCH_CONTENT_REFRESH.equals(action)) {
                performContentRefresh();
            } else if (ACTION_FETCH_CHANNEL.equals(action)) {
                // Bundle.getInt returns 0 when the key is absent.
                fetchChannel(intent.getExtras().getInt(CHANNEL_ID_TO_FETCH));

            } else if (ACTION_FETCH_BLOCKS_REMAINING.equals(action)) {
                // The block id extra is passed as nextHighestBlockId to pick the stored
                // continuation entry for that page.
                fetchBlocksRemaining(intent.getExtras().getInt(PAGE_ID_TO_FETCH), intent.getExtras().getInt(BLOCK_ID_REMAINING));
            }
        }
    }

    /**
     * Same guard as startContentRefresh. The channel id rides in the intent extras and comes back
     * through onHandleIntent.
     */
    public static void startChannelFetch(Context context, int channelId) {
        if (!syncing) {
            syncing = true;
            Intent intent = new Intent(context, UpdateIntentService.class);
            intent.setAction(ACTION_FETCH_CHANNEL);
            intent.putExtra(CHANNEL_ID_TO_FETCH, channelId);
            context.startService(intent);
        }
    }

    /**
     * The event carries the channel id. Success ends up true only if both the network sync and the
     * database save succeed.
     */
    private void fetchChannel(int channelId) {
        syncing = true;

        // The event starts as a failure that already carries the channel id. Every path below
        // therefore posts an event the receiver can match to its channel.
        ChannelFetchedEvent channelEvent = new ChannelFetchedEvent();

        channelEvent.setSuccess(false);
        channelEvent.setChannelId(channelId);

        // Loaded before the network work so that fetchPageBlocks can skip layouts already stored.
        knownIds = ContentDatabaseHelper.getInstance(this).getLayoutManagerIds();
        store = new Dataset();

        try {
            // Waits one second before any request. An interrupt only prints its stack trace, and
            // the job continues.
            Thread.sleep(1000);

        } catch (InterruptedException e) {
            e.printStackTrace();

        }
        try {
            // Any exception leaves success false. The store is still discarded and the flag
            // cleared, so a later fetch can start.
            if (syncChannel(channelId)) channelEvent.setSuccess(true);
            // saveSyncData runs only after a network sync that succeeded, and its result becomes
            // the final success value.
            if (channelEvent.isSuccess()) channelEvent.setSuccess(ContentDatabaseHelper.getInstance(this).saveSyncData(store));
        } catch (IOException | JSONException | ServerException | IllegalArgumentException e) {
            channelEvent.setSuccess(false);
            e.printStackTrace();

        }
        // Drops the dataset so the next job starts from a new one. knownIds is left as loaded.
        store = null;

        // The flag is cleared before the post, so a subscriber that reacts to the event by calling
        // a start method is not turned away.
        syncing = false;
        eventBus.post(channelEvent);
    }

    /**
     * Fetches the next batch of blocks for one page from a continuation entry stored by an earlier
     * fetchPagedBlocks. It saves them and posts a BlocksRemainingFetchedEvent carrying the page
     * id.
     */
    private void fetchBlocksRemaining(int pageId, int nextHighestBlockId) {
        syncing = true;

        BlocksRemainingFetchedEvent blocksEvent = new BlocksRemainingFetchedEvent();

        blocksEvent.setSuccess(false);
        blocksEvent.setPageId(pageId);

        // fetchPagedBlocks takes an array of page ids, so the single page id is wrapped in one.
        JSONArray pageIds = new JSONArray();
        pageIds.put(pageId);

        store = new Dataset();

        // Looks up the stored continuation for this page and block id. Its from and to dates and
        // ids bound the request in fetchRequestedBlocks.
        BlocksRemaining remaining = ContentDatabaseHelper.getInstance(this).getBlocksRemainingEntry(pageId, nextHighestBlockId);

        try {
            // True only when at least one block came back. An empty reply leaves success false,
            // and no save runs.
            if (fetchRequestedBlocks(pageIds, remaining)) blocksEvent.setSuccess(true);
        } catch (IOException | JSONException | ServerException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // saveSyncData stores the blocks along with the consumed continuation entry that
        // fetchRequestedBlocks added to the store.
        if (blocksEvent.isSuccess()) blocksEvent.setSuccess(ContentDatabaseHelper.getInstance(this).saveSyncData(store));

        // Unlike fetchChannel, the event goes out before syncing is cleared.
        eventBus.post(blocksEvent);
        syncing = false;
    }

    /**
     * Runs a full sync and reports the outcome on one ContentRefreshedEvent. Error codes 3 or 4 set
     * sessionInvalid, 2010 sets activationExpired, and 10 sets loading. Each leaves success false.
     */
    private void performContentRefresh() {
        syncing = true;
        // ApiClient appends error codes for the last-modified request to this list, and the
        // branches below map them to event flags.
        SynchronizedIntList errorCodes = new SynchronizedIntList();

        store = new Dataset();
        ContentRefreshedEvent responseMessage = new ContentRefreshedEvent();

        try {
            // Same one-second pause as fetchChannel before the first request. An interrupt is
            // printed and ignored.
            Thread.sleep(1000);

        } catch (InterruptedException e) {

            e.printStackTrace();

        }
        try {
            // syncUpdates returns true after a full fetch, and also when codes 3 or 4 were
            // reported. A true result therefore does not yet mean the data is complete.
            responseMessage.setSuccess(syncUpdates(errorCodes));

            if (responseMessage.isSuccess()) {
                // A true result with codes present is the 3-or-4 case from syncUpdates. The flags
                // are set from the codes and success is forced false, so nothing is saved.
                if (errorCodes.isNotEmpty()) {
                    for (Integer errorCode : errorCodes.snapshot()) {
                        // Each code sets at most one flag, but several codes can set several
                        // flags. Code 10 is not checked in this branch.
                        if (errorCode == 3 || errorCode == 4) responseMessage.setSessionInvalid(true);
                        else if (errorCode == 2010) responseMessage.setActivationExpired(true);
                    }
                    responseMessage.setSuccess(false);
                } else {
                    // Only an error-free fetch is saved. The saved result decides the success
                    // reported in the event.
                    responseMessage.setSuccess(ContentDatabaseHelper.getInstance(this).saveSyncData(store));
                    // Consumes the last three steps, matching the total += 3 in countUpdates.
                    // After a complete run progress reaches 100.
                    stepsLeft -= 3;
                    publishProgress();

                }
            } else {
                // A false result with codes present comes from getLastModified errors other than 3
                // or 4. Code 10 is checked first and sets loading.
                if (errorCodes.isNotEmpty()) {
                    for (Integer errorCode : errorCodes.snapshot()) {
                        if (errorCode == 10) responseMessage.setLoading(true);
                        else if (errorCode == 2010) responseMessage.setActivationExpired(true);
                        else if (errorCode == 3 || errorCode == 4) responseMessage.setSessionInvalid(true);
                    }
                }
                responseMessage.setSuccess(false);
            }
        } catch (ServerException e) {
            e.printStackTrace();

            if (e.getErrorCode() == 10) responseMessage.setLoading(true);
            else if (e.getErrorCode() == 2010) responseMessage.setActivationExpired(true);
            else if (e.getErrorCode() == 3 || e.getErrorCode() == 4) responseMessage.setSessionInvalid(true);

            responseMessage.setSuccess(false);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();

            responseMessage.setSuccess(false);

        }
        // The channel lists, ids and server time are published only after a successful save. The
        // saved server time becomes the lower bound for the next run of fetchUpdatedBlocks.
        if (responseMessage.isSuccess()) {
            // The profile counts as incomplete when the profile form is invalid or no profile is
            // stored. Either one is enough.
            responseMessage.setProfileIncomplete(!ActivityAgentProfile.isFormValid(this) || !AppPreferences.hasProfile(this));
            responseMessage.setRemovedChannelIds(store.getRemovedChannelIds());
            responseMessage.setRemovedPageIds(store.getRemovedPageIds());
            responseMessage.setUpdatedChannels(store.getUpdatedChannels());
            responseMessage.setNewChannels(store.getNewChannels());
            // serverTime was set by handleUpdateResponse from the same response whose data was
            // just saved.
            AppPreferences.putString(this, "server_time", serverTime);
            // Once this mark is set, handleUpdateResponse fetches the agent profile only when the
            // response flags "agent" as true.
            AppPreferences.markSoloSafeProfileUpdateDone(this);
        }
        // Runs on every outcome. The null check covers a run that failed before knownIds was
        // loaded or that followed a job which had nulled it.
        if (knownIds != null) {
            knownIds.clear();
            knownIds = null;
        }
        store = null;

        // Cleared before posting, as in fetchChannel, so a subscriber can start another job from
        // the event.
        syncing = false;
        eventBus.post(responseMessage);
    }

    /**
     * Requests the last-modified summary and reloads knownIds, then hands a clean response to
     * handleUpdateResponse. It returns handleUpdateResponse's result when there are no codes and
     * the response is non-null. It returns true when any code is 3 or 4, and false otherwise,
     * including a null response with no codes.
     */
    private boolean syncUpdates(SynchronizedIntList errorCodes) throws ServerException, IOException, JSONException {
        JSONObject lastModified = ApiClient.getInstance(this).getLastModified(errorCodes);

        // Reloaded every refresh, after the first request and before any fetchLayout call that
        // reads or extends it.
        knownIds = ContentDatabaseHelper.getInstance(this).getLayoutManagerIds();

        if (!errorCodes.isNotEmpty() && lastModified != null) {
            return handleUpdateResponse(errorCodes, lastModified);
        } else {
            if (errorCodes.isNotEmpty()) {
                for (Integer errorCode : errorCodes.snapshot()) {
                    // Returning true here lets performContentRefresh's success branch see the
                    // codes and set sessionInvalid.
                    if (errorCode == 3 || errorCode == 4) return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies the last-modified response in three sections, new, updated and removed, each
     * fetching the full records for the ids it lists. It then runs the fixed tail of block and
     * notification fetches. It needs store and knownIds already set, and it moves stepsLeft down
     * in step with the counts from countUpdates.
     */
    private boolean handleUpdateResponse(SynchronizedIntList errorCodes, JSONObject lastModified) throws ServerException, IOException, JSONException {

        boolean success;

        // isNull is true both for a missing key and for JSON null, so a response without success
        // ends the run with false at the end of this method.
        if (!lastModified.isNull("success")) {
            serverTime = lastModified.getString("server_time");
            // The user_details object is optional, and the flag is stored only when it is present.
            if (lastModified.has("user_details")) {
                AppPreferences.putBoolean(this, "can_use_alert_all", lastModified.getJSONObject("user_details").getBoolean("can_use_alert_all"));
            }
            // The modules request has its own error list, so its codes do not mix with the
            // refresh's codes.
            SynchronizedIntList moduleErrors = new SynchronizedIntList();
            JSONObject settings = ApiClient.getInstance(this).getActiveModules(moduleErrors);
            // Trace: settings present with no codes saves the modules. No codes with null settings
            // throws ServerException(2). A first code of 6001 logs and continues. A first code of
            // 6000 logs "No module changes" and continues. Any other first code throws
            // ServerException(2).
            if (settings != null && !moduleErrors.isNotEmpty()) {
                AppPreferences.saveModuleSettings(this, ModuleTile.fromJson(this, settings));
            } else if (!moduleErrors.isNotEmpty() || moduleErrors.getOrDefault(0, 0) != 6000) {
                if (moduleErrors.isNotEmpty() && moduleErrors.getOrDefault(0, 0) == 6001) {
                    Log.i("UpdateServer", "No module API endpoint, assuming legacy and safe to continue");
                } else {
                    throw new ServerException(2);
                }
            } else {
                Log.i("UpdateServer", "No module changes detected");
            }
            // A false success value ends the run before any section is applied.
            success = lastModified.getBoolean("success");
            if (success) {
                // countUpdates also stores the same total in totalSteps. Starting with stepsLeft
                // equal to it makes this first progress event report 0.
                stepsLeft = countUpdates(lastModified);
                publishProgress();
                if (stepsLeft == -1) {
                    return false;
                }
            } else {
                return false;
            }
            // The new section. Each fetch below uses up the steps countUpdates counted for its
            // key.
            if (!lastModified.isNull("new")) {
                JSONObject lastModifiedNew = lastModified.getJSONObject("new");

                if (!lastModifiedNew.isNull("about")) {
                    // Marks the about pages as replaced, so the matching branch in the updated
                    // section does not fetch them a second time.
                    store.setAboutPagesReplaced(true);
                    // fetchAboutPages consumes one step per entry.
                    store.getAboutPages().addAll(fetchAboutPages());
                    JSONArray aboutPageIds = new JSONArray();
                    // The about page ids are taken from article.getPageId() for each fetched entry.
                    // Because this loops over the whole store list, any entries already in it are
                    // included as well.
                    for (AboutPage article : store.getAboutPages()) {
                        aboutPageIds.put(article.getPageId());
                    }
                    // The pages behind the about entries go into getAboutHelpPages, and
                    // fetchPendingBlocks later loads their pinned blocks. parsePages with PageIDs
                    // consumes one more step per page, matching the about term length * 2 + 1 in
                    // countUpdates.
                    store.getAboutHelpPages().addAll(parsePages(aboutPageIds, IdKind.PageIDs));
                    stepsLeft--;
                    publishProgress();
                }
                if (!lastModifiedNew.isNull("help")) {
                    // Same pattern as about: one step per help entry, one per page parsed, and one
                    // for the key.
                    store.setHelpPagesReplaced(true);
                    store.getHelpPages().addAll(fetchHelpPages());
                    JSONArray helpPageIds = new JSONArray();
                    for (HelpPage tile : store.getHelpPages()) {
                        helpPageIds.put(tile.getPageId());
                    }
                    store.getAboutHelpPages().addAll(parsePages(helpPageIds, IdKind.PageIDs));
                    stepsLeft--;
                    publishProgress();
                }
                if (!lastModifiedNew.isNull("groups")) {
                    // parseGroups consumes one step per group, and the decrement below is the +1
                    // for the key.
                    JSONArray groupIds = lastModifiedNew.getJSONArray("groups");
                    store.setNewGroups(parseGroups(groupIds));
                    stepsLeft--;
                    publishProgress();
                }
                if (!lastModifiedNew.isNull("channels")) {
                    JSONArray channelIds = lastModifiedNew.getJSONArray("channels");
                    // parseChannels consumes a step per channel. The pages fetched by channel id
                    // consume none, matching length + 1 in countUpdates.
                    store.setNewChannels(parseChannels(channelIds));

                    ArrayList<ContentPage> pageModels = parsePages(channelIds, IdKind.channelIDs);

                    JSONArray channelPageIds = new JSONArray();
                    for (ContentPage pageModel : pageModels) {
                        channelPageIds.put(pageModel.getPageId());
                    }

                    // Pages in getNewPages get their newest and pinned blocks in fetchPageBlocks
                    // during the tail.
                    store.getNewPages().addAll(pageModels);
                    stepsLeft--;
                    publishProgress();
                }
                if (!lastModifiedNew.isNull("pages")) {
                    JSONArray pageIds = lastModifiedNew.getJSONArray("pages");
                    // Parsed with PageIDs, so each page consumes a step.
                    ArrayList<ContentPage> pageModels = parsePages(pageIds, IdKind.PageIDs);

                    store.getNewPages().addAll(pageModels);

                    stepsLeft--;
                    publishProgress();
                }
                // Step for the new section itself, the total += 1 added when countUpdates sees
                // "new".
                stepsLeft--;
                publishProgress();

            }
            // The updated section. Channels and pages found here go to getUpdatedPages, whose
            // blocks fetchUpdatedBlocks loads by date window.
            if (!lastModified.isNull("updated")) {
                JSONObject lastModifiedUpdated = lastModified.getJSONObject("updated");



                // The value must be present and true. Only then are the status types fetched and a
                // step consumed, matching the same test in countUpdates.
                if (!lastModifiedUpdated.isNull("channel_statuses")) {
                    if (lastModifiedUpdated.getBoolean("channel_statuses")) {
                        store.setChannelStatusTypes(fetchChannelStatuses());
                        stepsLeft--;
                        publishProgress();
                    }
                }

                if (!lastModifiedUpdated.isNull("groups")) {
                    JSONArray groupIds = lastModifiedUpdated.getJSONArray("groups");
                    store.setUpdatedGroups(parseGroups(groupIds));

                    stepsLeft--;
                    publishProgress();

                }
                if (!lastModifiedUpdated.isNull("channels")) {
                    JSONArray channelIds = lastModifiedUpdated.getJSONArray("channels");
                    store.setUpdatedChannels(parseChannels(channelIds));

                    ArrayList<ContentPage> pageModels = parsePages(channelIds, IdKind.channelIDs);

                    // These pages feed fetchUpdatedBlocks, which splits them into pages already
                    // stored and pages new to the device.
                    store.getUpdatedPages().addAll(pageModels);

                    stepsLeft--;
                    publishProgress();
                }
                if (!lastModifiedUpdated.isNull("pages")) {
                    JSONArray pageIds = lastModifiedUpdated.getJSONArray("pages");
                    ArrayList<ContentPage> pageModels = parsePages(pageIds, IdKind.PageIDs);

                    store.getUpdatedPages().addAll(pageModels);

                    stepsLeft--;
                    publishProgress();
                }
                // Only blocks already stored locally are refetched. Each id not found locally
                // consumes its step at once, and each kept id consumes one after parsing. For ids
                // [5, 9] with only 5 stored, 9 costs a step here and block 5 one after the fetch.
                // The decrement after the loop makes length + 1 in total.
                if (!lastModifiedUpdated.isNull("blocks")) {
                    JSONArray updatedBlockIds = lastModifiedUpdated.getJSONArray("blocks");
                    JSONArray blockIds = new JSONArray();
                    for (int i = 0; i < updatedBlockIds.length(); i++) {
                        if (ContentDatabaseHelper.getInstance(this).blockExists(updatedBlockIds.getInt(i))) {
                            // The id is kept as a string and goes out in the block request.
                            blockIds.put(updatedBlockIds.getString(i));
                        } else {
                            stepsLeft--;
                            publishProgress();
                        }
                    }
                    ArrayList<Block> blockModels = parseBlocks(blockIds);
                    for (Block blockModel : blockModels) {
                        store.getBlocks().add(blockModel);
                        // A layout missing from knownIds is fetched and merged into the store.
                        // fetchLayout then adds the id, so later blocks with the same layout skip
                        // it.
                        if (!knownIds.contains(blockModel.getLayoutManagerId())) {
                            store.mergeLayout(fetchLayout(blockModel.getLayoutManagerId()));
                        }
                        stepsLeft--;
                        publishProgress();

                    }
                    stepsLeft--;
                    publishProgress();

                }
                // Same present-and-true test as channel_statuses, and one step when it runs.
                if (!lastModifiedUpdated.isNull("agent_channel_statuses")) {
                    if (lastModifiedUpdated.getBoolean("agent_channel_statuses")) {
                        store.setAgentChannelStatuses(fetchAgentChannelStatuses());
                        stepsLeft--;
                        publishProgress();
                    }
                }
                if (!lastModifiedUpdated.isNull("agent")) {
                    boolean doneSoloSafeProfileUpdate = AppPreferences.hasDoneSoloSafeProfileUpdate(this);
                    // Also runs when the one-time profile update has not been marked done yet,
                    // even if the response flags "agent" as false.
                    if (lastModifiedUpdated.getBoolean("agent") || !doneSoloSafeProfileUpdate) {
                        // All three profile requests share this error list, so a code from any of
                        // them fails the check below.
                        SynchronizedIntList profileErrors = new SynchronizedIntList();

                        GroupConfig headers = GroupConfig.fromJson(
                                ApiClient.getInstance(this).getAgentFieldGroups(profileErrors));

                        ArrayList<Label> labels = Label.parseLabels(
                                ApiClient.getInstance(this).getAgentFieldGroupCustomLabels(profileErrors));

                        ArrayList<FieldValue> fields = FieldValue.parseFieldValues(
                                ApiClient.getInstance(this).getAgentFieldValues(profileErrors));


                        // A missing piece or any reported code throws IOException. This fails the
                        // whole refresh, and no data is saved.
                        if (headers == null || labels == null || fields == null || profileErrors.isNotEmpty()) {
                            throw new IOException("profile is null");
                        }

                        store.setProfileReady(true);
                        store.setConfig(headers);
                        store.setCustomLabels(labels);
                        store.setFieldValues(fields);
                        stepsLeft--;
                        publishProgress();
                    }
                }

                if (!lastModifiedUpdated.isNull("about")) {
                    // Skips the fetch when the new section already replaced the about pages, but
                    // still consumes this key's steps below.
                    if (!store.isAboutPagesReplaced()) {
                        store.setAboutPagesReplaced(true);
                        store.getAboutPages().addAll(fetchAboutPages());

                        JSONArray aboutPageIds = new JSONArray();
                        for (AboutPage article : store.getAboutPages()) {
                            aboutPageIds.put(article.getPageId());
                        }
                        ArrayList<ContentPage> pageModels = parsePages(aboutPageIds, IdKind.PageIDs);
                        store.getAboutHelpPages().addAll(pageModels);
                    }
                    stepsLeft--;
                    publishProgress();
                }
                if (!lastModifiedUpdated.isNull("help")) {
                    // Same skip rule as about, using the help-replaced flag.
                    if (!store.isHelpPagesReplaced()) {
                        store.setHelpPagesReplaced(true);
                        store.getHelpPages().addAll(fetchHelpPages());

                        JSONArray helpPageIds = new JSONArray();
                        for (HelpPage tile : store.getHelpPages()) {
                            helpPageIds.put(tile.getPageId());
                        }

                        ArrayList<ContentPage> pageModels = parsePages(helpPageIds, IdKind.PageIDs);
                        store.getAboutHelpPages().addAll(pageModels);
                    }
                    stepsLeft--;
                    publishProgress();
                }
                // Step for the updated section itself, the total += 1 for "updated" in
                // countUpdates.
                stepsLeft--;
                publishProgress();
            }
            // The removed section. The ids are copied into Integer lists on the store for the
            // save, and no requests are made.
            if (!lastModified.isNull("removed")) {
                JSONObject lastModifiedRemoved = lastModified.getJSONObject("removed");
                if (!lastModifiedRemoved.isNull("channels")) {
                    JSONArray removedChannelIds = lastModifiedRemoved.getJSONArray("channels");
                    ArrayList<Integer> channelIdList = new ArrayList<>();
                    for (int i = 0; i < removedChannelIds.length(); i++) {
                        channelIdList.add(removedChannelIds.getInt(i));
                    }
                    store.setRemovedChannelIds(channelIdList);
                }
                if (!lastModifiedRemoved.isNull("groups")) {
                    JSONArray groupIds = lastModifiedRemoved.getJSONArray("groups");
                    ArrayList<Integer> groupIdList = new ArrayList<>();
                    for (int i = 0; i < groupIds.length(); i++) {
                        groupIdList.add(groupIds.getInt(i));
                    }
                    store.setRemovedGroupIds(groupIdList);
                }
                if (!lastModifiedRemoved.isNull("pages")) {
                    JSONArray removedPageIds = lastModifiedRemoved.getJSONArray("pages");
                    ArrayList<Integer> pageIdList = new ArrayList<>();
                    for (int i = 0; i < removedPageIds.length(); i++) {
                        pageIdList.add(removedPageIds.getInt(i));
                    }
                    store.setRemovedPageIds(pageIdList);
                }
                if (!lastModifiedRemoved.isNull("blocks")) {
                    JSONArray removedBlockIds = lastModifiedRemoved.getJSONArray("blocks");
                    ArrayList<Integer> blockIdList = new ArrayList<>();
                    for (int i = 0; i < removedBlockIds.length(); i++) {
                        blockIdList.add(removedBlockIds.getInt(i));
                    }
                    store.setRemovedBlockIds(blockIdList);
                }
                // The removed section counts as one step however many ids it holds, matching the
                // single +1 in countUpdates.
                stepsLeft--;
                publishProgress();
            }
        } else {
            return false;
        }
        // The tail runs for every successful response. Pinned blocks for about and help pages come
        // first, then blocks for new pages, then blocks for updated pages, then notifications.
        fetchPendingBlocks();
        // The fixed decrements 3, 6, 6 and 1 match the constants countUpdates adds for this tail.
        stepsLeft -= 3;
        publishProgress();
        fetchPageBlocks();
        stepsLeft -= 6;
        publishProgress();
        fetchUpdatedBlocks();
        stepsLeft -= 6;
        publishProgress();
        // A notification failure throws, so the whole refresh fails along with it.
        store.setNotifications(fetchNotifications());
        stepsLeft--;
        publishProgress();
        return true;
    }

    /**
     * Fetches the agent's notifications and maps each entry to an AgentNotification. A response
     * missing success or notifications yields an empty list. A null response or any error code
     * throws ServerException.
     */
    private ArrayList<AgentNotification> fetchNotifications() {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getAgentNotifications(errorCodes);

            ArrayList<AgentNotification> notifications = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                if (!response.isNull("success") && !response.isNull("notifications")) {
                    JSONArray notificationsArray = response.getJSONArray("notifications");
                    for (int i = 0; i < notificationsArray.length(); i++) {
                        JSONObject notification = notificationsArray.getJSONObject(i);
                        AgentNotification model = new AgentNotification();
                        // For a deleted notification only the deleted flag and the id are read;
                        // its date and text are not.
                        if (!notification.isNull("deleted")) {
                            model.setDeleted(notification.getBoolean("deleted"));
                            model.setId(notification.getInt("id"));
                        } else {
                            model.setDate(notification.getString("date"));
                            model.setText(notification.getString("text"));
                            model.setId(notification.getInt("id"));
                            if (!notification.isNull("new")) {
                                if (notification.getBoolean("new")) {
                                    // read is stored as an int, 0 for an entry flagged new and 1
                                    // otherwise. A missing new key also counts as read.
                                    model.setRead(0);
                                } else {
                                    model.setRead(1);
                                }
                            } else {
                                model.setRead(1);
                            }

                        }
                        notifications.add(model);
                    }
                }
            } else {
                // The code comes from errorCodes.getOrDefault(0, 0).
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return notifications;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Counts the progress steps of an update response; the fixed 3 + 3 + 6 + 6 cover the block fetches at the end.
    private int countUpdates(JSONObject fullResponse) {
        int total;
        try {
            // Trace: a response with new.channels [1, 2] and a removed object starts at 1, gets +1
            // for new, +3 for the channels, +1 for removed, +3, then +15, for 24.
            // handleUpdateResponse then consumes 2 + 1 + 1 + 1 + 16 = 21, and the save consumes
            // the last 3.
            total = 1;
            if (!fullResponse.isNull("new")) {
                total += 1;
                JSONObject newObject = fullResponse.getJSONObject("new");
                if (!newObject.isNull("channels")) {
                    total += newObject.getJSONArray("channels").length() + 1;
                }
                if (!newObject.isNull("groups")) {
                    total += newObject.getJSONArray("groups").length() + 1;
                }
                if (!newObject.isNull("pages")) {
                    total += newObject.getJSONArray("pages").length() + 1;
                }
                if (!newObject.isNull("about")) {
                    // new.about is counted by the ids in the response, while the fetch gets every
                    // about page. The two totals match only when those counts agree.
                    total += newObject.getJSONArray("about").length() * 2 + 1;
                }
                if (!newObject.isNull("help")) {
                    total += newObject.getJSONArray("help").length() * 2 + 1;
                }
            }
            if (!fullResponse.isNull("updated")) {
                total += 1;
                JSONObject updatedObject = fullResponse.getJSONObject("updated");
                if (!updatedObject.isNull("channels")) {
                    total += updatedObject.getJSONArray("channels").length() + 1;
                }
                if (!updatedObject.isNull("groups")) {
                    total += updatedObject.getJSONArray("groups").length() + 1;
                }
                if (!updatedObject.isNull("pages")) {
                    total += updatedObject.getJSONArray("pages").length() + 1;
                }
                if (!updatedObject.isNull("blocks")) {
                    total += updatedObject.getJSONArray("blocks").length() + 1;
                }
                if (!updatedObject.isNull("about")) {
                    // countAboutPages makes an extra request just to learn how many about pages
                    // there are, because the updated section sends no list for them.
                    total += countAboutPages() * 2 + 1;
                }
                if (!updatedObject.isNull("help")) {
                    total += countHelpPages() * 2 + 1;
                }
                if (!updatedObject.isNull("channel_statuses")) {
                    if (updatedObject.getBoolean("channel_statuses")) {
                        total += 1;
                    }
                }
                if (!updatedObject.isNull("agent_channel_statuses")) {
                    if (updatedObject.getBoolean("agent_channel_statuses")) {
                        total += 1;
                    }
                }
                // Counted only when "agent" is true. handleUpdateResponse can also run the profile
                // fetch when the one-time update is not yet done.
                if (!updatedObject.isNull("agent")) {
                    if (updatedObject.getBoolean("agent")) {
                        total += 1;
                    }
                }
            }
            if (!fullResponse.isNull("removed")) {
                total += 1;
            }


        } catch (JSONException | IOException | ServerException e) {

            total = -1;
            e.printStackTrace();
        }
        total += 3;
        // Sets totalSteps as a side effect, so the value returned and the progress denominator are
        // always the same.
        return totalSteps = total + 3 + 6 + 6;
    }

    /**
     * Fetches the groups for the given ids and maps each to a ChannelGroup, consuming one progress
     * step per group. A missing required key throws JSONException through sneakyThrow, and a null
     * response or any error code throws ServerException.
     */
    private ArrayList<ChannelGroup> parseGroups(JSONArray groupIds) {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getGroups(groupIds, errorCodes);
            ArrayList<ChannelGroup> groupModels = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray groupArray = response.getJSONArray("groups");
                for (int i = 0; i < groupArray.length(); i++) {
                    JSONObject groupObject = groupArray.getJSONObject(i);
                    ChannelGroup groupModel = new ChannelGroup();
                    // Android's JSONObject.getString coerces a numeric value to text, so parseInt
                    // accepts an id sent either as a number or as a string.
                    groupModel.setId(Integer.parseInt(groupObject.getString("group_id")));
                    groupModel.setTitle(groupObject.getString("name"));
                    groupModel.setLabel1Text(groupObject.getString("label1_text"));
                    groupModel.setLabel1Title(groupObject.getString("label1_title"));
                    groupModel.setLabel2Text(groupObject.getString("label2_text"));
                    groupModel.setLabel2Title(groupObject.getString("label2_title"));
                    groupModel.setLabel3Text(groupObject.getString("label3_text"));
                    groupModel.setLabel3Title(groupObject.getString("label3_title"));
                    groupModel.setDescription(groupObject.getString("description"));
                    groupModel.setSortOrder(groupObject.getInt("order"));
                    // The image is optional. Without it the group has no image name or media.
                    if (!groupObject.isNull("image")) {
                        JSONObject image = groupObject.getJSONObject("image");

                        groupModel.setImageName(image.getString("name"));
                        groupModel.setMedia(parseMedia(image));
                    }
                    if (!groupObject.isNull("children")) {
                        JSONArray children = groupObject.getJSONArray("children");
                        for (int childIndex = 0; childIndex < children.length(); childIndex++) {
                            // Child ids are copied as ints in response order.
                            groupModel.addChildId(children.getInt(childIndex));
                        }
                    }
                    groupModels.add(groupModel);
                    stepsLeft--;
                    publishProgress();

                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return groupModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches which status each channel has for the agent, as status id and channel id pairs. It
     * consumes no progress steps, because the caller consumes one for the whole fetch.
     */
    private ArrayList<ChannelStatus> fetchAgentChannelStatuses() {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getAgentChannelStatuses(errorCodes);
            ArrayList<ChannelStatus> statuses = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray statusArray = response.getJSONArray("channel_statuses");
                for (int i = 0; i < statusArray.length(); i++) {
                    JSONObject statusObject = statusArray.getJSONObject(i);
                    ChannelStatus model = new ChannelStatus();
                    model.setStatusId(Integer.parseInt(statusObject.getString("status_id")));
                    model.setChannelId(Integer.parseInt(statusObject.getString("channel_id")));
                    statuses.add(model);
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return statuses;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches the channel status definitions. Colors are read as long, and default and hidden are
     * required booleans.
     */
    private ArrayList<ChannelStatusType> fetchChannelStatuses() {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getChannelStatuses(errorCodes);
            ArrayList<ChannelStatusType> statuses = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray statusArray = response.getJSONArray("channel_statuses");
                for (int i = 0; i < statusArray.length(); i++) {
                    JSONObject statusObject = statusArray.getJSONObject(i);
                    ChannelStatusType model = new ChannelStatusType();
                    model.setId(Integer.parseInt(statusObject.getString("id")));
                    model.setName(statusObject.getString("name"));
                    model.setBackgroundColor(statusObject.getLong("background_color"));
                    model.setTextColor(statusObject.getLong("text_color"));
                    model.setDefaultStatus(statusObject.getBoolean("default"));
                    model.setHidden(statusObject.getBoolean("hidden"));
                    statuses.add(model);

                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return statuses;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches the channels for the given ids and maps each to a Channel, consuming one progress
     * step per channel. Labels one to three are required, while label four's text and title are
     * optional and checked with has().
     */
    private ArrayList<Channel> parseChannels(JSONArray channelIds) {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getChannels(channelIds, errorCodes);
            ArrayList<Channel> channelModels = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray channelArray = response.getJSONArray("channels");
                for (int i = 0; i < channelArray.length(); i++) {
                    JSONObject channelObject = channelArray.getJSONObject(i);
                    Channel channelModel = new Channel();
                    channelModel.setChannelId(Integer.parseInt(channelObject.getString("channel_id")));
                    channelModel.setName(channelObject.getString("name"));
                    channelModel.setLabel1Text(channelObject.getString("label1_text"));
                    channelModel.setLabel1Title(channelObject.getString("label1_title"));
                    channelModel.setLabel2Text(channelObject.getString("label2_text"));
                    channelModel.setLabel2Title(channelObject.getString("label2_title"));
                    channelModel.setLabel3Text(channelObject.getString("label3_text"));
                    channelModel.setLabel3Title(channelObject.getString("label3_title"));
                    if (channelObject.has("label4_text")) {
                        channelModel.setLabel4Text(channelObject.getString("label4_text"));
                    }
                    if (channelObject.has("label4_title")) {
                        channelModel.setLabel4Title(channelObject.getString("label4_title"));
                    }
                    channelModel.setChannelDescription(channelObject.getString("description"));
                    channelModel.setSortOrder(channelObject.getInt("order"));
                    if (!channelObject.isNull("image")) {
                        JSONObject image = channelObject.getJSONObject("image");

                        channelModel.setImageName(image.getString("name"));
                        channelModel.setMedia(parseMedia(image));
                    }
                    if (!channelObject.isNull("groups")) {
                        JSONArray groups = channelObject.getJSONArray("groups");
                        // Only the first group id is kept, and an empty groups array leaves the
                        // group id unset.
                        if (groups.length() > 0) channelModel.setGroupId(groups.getInt(0));
                    }
                    channelModels.add(channelModel);

                    stepsLeft--;
                    publishProgress();
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return channelModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches pages either by parent channel ids or by page ids, depending on scope, and maps each
     * to a ContentPage. Only PageIDs fetches consume progress steps.
     */
    private ArrayList<ContentPage> parsePages(JSONArray parentIds, IdKind scope) {
        try {
            JSONObject response;
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            if (scope == IdKind.channelIDs) {
                // getPages takes channel ids in its first argument and page ids in its second, and
                // the unused one is passed as null.
                response = ApiClient.getInstance(this).getPages(parentIds, null, errorCodes);
            } else {
                response = ApiClient.getInstance(this).getPages(null, parentIds, errorCodes);
            }
            ArrayList<ContentPage> pageModels = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray pageArray = response.getJSONArray("pages");
                for (int i = 0; i < pageArray.length(); i++) {
                    JSONObject pageObject = pageArray.getJSONObject(i);
                    ContentPage pageModel = new ContentPage();
                    pageModel.setPageId(Integer.parseInt(pageObject.getString("page_id")));
                    pageModel.setName(pageObject.getString("name"));
                    // sort_blocks must exactly match a SortOrder constant name, or valueOf throws
                    // IllegalArgumentException.
                    pageModel.setSortOrder(ContentPage.SortOrder.valueOf(pageObject.getString("sort_blocks")));
                    if (!pageObject.isNull("channels")) {
                        JSONArray channels = pageObject.getJSONArray("channels");
                        // Only the first channel entry is used, giving the page's channel id and
                        // its order within that channel.
                        if (channels.length() > 0) {
                            JSONObject channel = channels.getJSONObject(0);
                            pageModel.setChannelId(channel.getInt("channel_id"));
                            pageModel.setChannelOrder(channel.getInt("order"));
                        }
                    }
                    if (!pageObject.isNull("image")) {
                        JSONObject image = pageObject.getJSONObject("image");
                        pageModel.setImageName(image.getString("name"));
                        pageModel.setMedia(parseMedia(image));
                    }
                    pageModels.add(pageModel);
                    if (scope == IdKind.PageIDs) {
                        stepsLeft--;
                        publishProgress();
                    }
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return pageModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches full blocks by block id and maps labels, text areas and images into each Block.
     * Every block must carry the labels, text_areas and images arrays, even if they are empty.
     */
    private ArrayList<Block> parseBlocks(JSONArray blockIds) {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject blockResponse = ApiClient.getInstance(this).getPageBlocks(blockIds, errorCodes);
            ArrayList<Block> blockModels = new ArrayList<>();

            if (blockResponse != null && !errorCodes.isNotEmpty()) {
                JSONArray blockArray = blockResponse.getJSONArray("blocks");
                for (int i = 0; i < blockArray.length(); i++) {
                    JSONObject blockObject = blockArray.getJSONObject(i);
                    Block blockModel = new Block();
                    blockModel.setBlockId(blockObject.getInt("block_id"));
                    blockModel.setPageId(blockObject.getInt("page_id"));
                    blockModel.setSortOrder(blockObject.getInt("order"));
                    // pinned falls back to false when absent.
                    blockModel.setPinned(JsonPathUtil.getBooleanOrDefault(blockObject, "pinned", false));
                    blockModel.setLastModified(DateFormatter.parseTimestamp(blockObject.getString("last_modified")));
                    blockModel.setLayoutManagerId(blockObject.getInt("layout_manager_id"));

                    ArrayList<BlockLabel> blockLabelModels = new ArrayList<>();
                    JSONArray labelArray = blockObject.getJSONArray("labels");
                    for (int j = 0; j < labelArray.length(); j++) {
                        JSONObject labelObject = labelArray.getJSONObject(j);
                        BlockLabel labelModel = new BlockLabel();
                        labelModel.setBlockId(blockModel.getBlockId());
                        labelModel.setHidden(labelObject.getInt("hidden"));
                        labelModel.setText(labelObject.getString("text"));
                        labelModel.setLayoutId(labelObject.getInt("layout_label_id"));
                        // A label with no action gets ActionType.none and empty action data, so
                        // the action fields are never null.
                        if (!labelObject.isNull("action")) {
                            JSONObject action = labelObject.getJSONObject("action");
                            labelModel.setActionType(BlockLabel.ActionType.valueOf(action.getString("type")));
                            labelModel.setActionData(action.getString("data"));

                        } else {
                            labelModel.setActionData("");
                            labelModel.setActionType(BlockLabel.ActionType.none);
                        }
                        blockLabelModels.add(labelModel);
                    }
                    ArrayList<BlockTextArea> blockTextModels = new ArrayList<>();
                    JSONArray textAreaArray = blockObject.getJSONArray("text_areas");
                    for (int k = 0; k < textAreaArray.length(); k++) {
                        JSONObject textAreaObject = textAreaArray.getJSONObject(k);
                        BlockTextArea textModel = new BlockTextArea();
                        textModel.setBlockId(blockModel.getBlockId());
                        textModel.setHidden(textAreaObject.getInt("hidden"));
                        textModel.setText(textAreaObject.getString("text"));
                        textModel.setLayoutId(textAreaObject.getInt("layout_text_area_id"));
                        blockTextModels.add(textModel);
                    }
                    ArrayList<BlockImage> blockResourceModels = new ArrayList<>();
                    JSONArray resourceArray = blockObject.getJSONArray("images");
                    for (int l = 0; l < resourceArray.length(); l++) {
                        JSONObject resourceObject = resourceArray.getJSONObject(l);
                        BlockImage resourceModel = new BlockImage();
                        resourceModel.setBlockId(blockModel.getBlockId());
                        resourceModel.setHidden(resourceObject.getInt("hidden"));
                        resourceModel.setLayoutId(resourceObject.getInt("layout_image_id"));
                        // An image entry without an image object keeps only its hidden flag and
                        // layout id.
                        if (resourceObject.has("image")) {
                            JSONObject resource = resourceObject.getJSONObject("image");
                            resourceModel.setImageName(resource.getString("name"));
                            resourceModel.setMedia(parseMedia(resource));
                            // The ratio is computed in double, so a height of 0 yields Infinity or
                            // NaN instead of an exception.
                            resourceModel.setAspectRatio(resource.getDouble("width") / resource.getDouble("height"));
                        }
                        blockResourceModels.add(resourceModel);
                    }
                    blockModel.setTextAreas(blockTextModels);
                    blockModel.setImages(blockResourceModels);
                    blockModel.setLabels(blockLabelModels);

                    blockModels.add(blockModel);
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return blockModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds a Media from the optional media object of an image. It returns null when media is
     * missing or JSON null, so callers may store null media.
     */
    private Media parseMedia(JSONObject imageObject) throws JSONException {
        Media photoModel = null;
        if (!imageObject.isNull("media")) {
            photoModel = new Media();
            JSONObject mediaObject = imageObject.getJSONObject("media");
            photoModel.setName(mediaObject.getString("name"));
            photoModel.setExtension(mediaObject.getString("extension"));
            photoModel.setUrl(mediaObject.getString("url"));
            if (!mediaObject.isNull("crop")) {
                JSONObject cropObject = mediaObject.getJSONObject("crop");
                photoModel.setCropX(cropObject.getString("x"));
                photoModel.setCropY(cropObject.getString("y"));
                photoModel.setCropWidth(cropObject.getString("width"));
                photoModel.setCropHeight(cropObject.getString("height"));
            } else {
                // Without a crop object the crop fields are set to "0", "0", "1" and "1", as
                // strings like the values read from crop.
                photoModel.setCropX("0");
                photoModel.setCropY("0");
                photoModel.setCropWidth("1");
                photoModel.setCropHeight("1");
            }

        }
        return photoModel;
    }

    /**
     * Loads the next page of blocks described by a continuation BlocksRemaining entry, 20 at most. It returns
     * false without touching the store when nothing comes back, and fetchBlocksRemaining then
     * skips the save.
     */
    public boolean fetchRequestedBlocks(JSONArray pageIds, BlocksRemaining remaining) throws IOException, JSONException, ServerException {
        // The continuation's to-date and to-id bound the newest end of the request, and its
        // from-date and from-id bound the oldest end. A further page that still has blocks left
        // adds a new continuation to the store.
        ArrayList<Block> pageBlocks = fetchPagedBlocks(pageIds, remaining.getToBlockDate(), remaining.getToBlockId(), remaining.getFromBlockDate(), remaining.getFromBlockId(), 20);
        if (pageBlocks.size() > 0) {
            store.getBlocks().addAll(pageBlocks);
            // The consumed entry is kept in the store so the save can handle it together with the
            // fetched blocks.
            store.getFetchedBlocksRemaining().add(remaining);
            return true;
        }
        return false;
    }

    /**
     * Loads blocks for pages new in this run: up to 20 of the newest blocks per page, plus every
     * pinned block. Any layout missing from knownIds is fetched.
     */
    private void fetchPageBlocks() {
        // With no new pages it returns before any request.
        if (store.getNewPages().size() == 0) return;

        JSONArray pageIds = new JSONArray();

        // The pages are sorted before their ids are sent, so the id order in the request follows
        // ContentPage's natural order.
        Collections.sort(store.getNewPages());
        for (ContentPage pageModel : store.getNewPages()) {
            pageIds.put(pageModel.getPageId());
        }
        // Both dates sent to the server are formatted as UTC "yyyy-MM-dd HH:mm:ss".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // new Date(0) formatted in UTC is "1970-01-01 00:00:00", so the window covers everything
        // up to the newest block, with no upper date.
        ArrayList<Block> dateBlockModels = fetchPagedBlocks(pageIds, null, 0, dateFormat.format(new Date(0)), 0, 20);
        store.getBlocks().addAll(dateBlockModels);

        for (Block dateBlockModel : dateBlockModels) {
            if (!knownIds.contains(dateBlockModel.getLayoutManagerId())) {
                store.mergeLayout(fetchLayout(dateBlockModel.getLayoutManagerId()));
            }
        }

        ArrayList<Block> blockModels = fetchBlocksForPages(pageIds);
        // Pinned blocks are kept apart from the dated blocks in getPinnedBlocks.
        store.getPinnedBlocks().addAll(blockModels);

        for (Block blockModel : blockModels) {
            if (!knownIds.contains(blockModel.getLayoutManagerId())) {
                store.mergeLayout(fetchLayout(blockModel.getLayoutManagerId()));
            }
        }
    }

    /**
     * Loads only the pinned blocks of the about and help pages gathered in handleUpdateResponse,
     * and no dated batch. It returns before any request when there are none.
     */
    private void fetchPendingBlocks() {
        if (store.getAboutHelpPages().size() == 0) return;

        JSONArray pageIds = new JSONArray();



        for (ContentPage pageModel : store.getAboutHelpPages()) {
            pageIds.put(pageModel.getPageId());
        }
        ArrayList<Block> blockModels = fetchBlocksForPages(pageIds);
        store.getPinnedBlocks().addAll(blockModels);

        for (Block blockModel : blockModels) {
            if (!knownIds.contains(blockModel.getLayoutManagerId())) {
                store.mergeLayout(fetchLayout(blockModel.getLayoutManagerId()));
            }
        }

    }

    /**
     * Loads blocks for pages listed as updated. Pages already stored locally get blocks changed
     * since the last saved server time. Pages not yet stored get their newest blocks from the
     * start, and all of them get their pinned blocks.
     */
    private void fetchUpdatedBlocks() {
        if (store.getUpdatedPages().size() == 0) return;

        JSONArray storedPageIds = new JSONArray();
        JSONArray newPageIds = new JSONArray();
        JSONArray allPageIds = new JSONArray();

        for (ContentPage pageModel : store.getUpdatedPages()) {
            // pageExists splits the ids into two groups, and allPageIds keeps every id for the
            // pinned request.
            if (!ContentDatabaseHelper.getInstance(this).pageExists(pageModel.getPageId())) {
                newPageIds.put(pageModel.getPageId());

            } else {
                storedPageIds.put(pageModel.getPageId());
            }
            allPageIds.put(pageModel.getPageId());
        }

        // The current time, formatted in UTC, is the upper bound for the stored pages.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // AppPreferences.getServerTime returns the time saved by the previous successful refresh,
        // which is the lower bound here. Each page with blocks still left records a continuation.
        ArrayList<Block> dateBlockModels = fetchPagedBlocks(storedPageIds, dateFormat.format(date), 0, AppPreferences.getServerTime(this), 0, 20);

        store.getBlocks().addAll(dateBlockModels);

        // This lower bound has all-zero date fields and no upper bound, so pages new to the device
        // get their newest 20 blocks.
        ArrayList<Block> newPageBlockModels = fetchPagedBlocks(newPageIds, null, 0, "0000-00-00 00:00:00", 0, 20);
        store.getBlocks().addAll(newPageBlockModels);
        // Layouts for new-page blocks are fetched before those for stored-page blocks. Either way,
        // each unknown layout id is fetched once per run.
        for (Block dateBlockModel : newPageBlockModels) {
            if (!knownIds.contains(dateBlockModel.getLayoutManagerId())) {
                store.mergeLayout(fetchLayout(dateBlockModel.getLayoutManagerId()));
            }
        }
        for (Block dateBlockModel : dateBlockModels) {
            if (!knownIds.contains(dateBlockModel.getLayoutManagerId())) {
                store.mergeLayout(fetchLayout(dateBlockModel.getLayoutManagerId()));
            }
        }


        ArrayList<Block> blockModels = fetchBlocksForPages(allPageIds);
        store.getPinnedBlocks().addAll(blockModels);

        for (Block blockModel : blockModels) {
            if (!knownIds.contains(blockModel.getLayoutManagerId())) {
                store.mergeLayout(fetchLayout(blockModel.getLayoutManagerId()));
            }
        }
    }

    /**
     * Two requests: getPinnedBlocks returns the pinned block ids grouped by page, and parseBlocks
     * then fetches the full blocks for those ids.
     */
    private ArrayList<Block> fetchBlocksForPages(JSONArray pageIds) {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getPinnedBlocks(pageIds, errorCodes);

            ArrayList<Block> blockModels = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray pageArray = response.getJSONArray("pages");

                JSONArray blockIds = new JSONArray();
                // The ids from all pages are flattened into one array, so one parseBlocks call
                // covers every page.
                for (int i = 0; i < pageArray.length(); i++) {
                    JSONArray pageBlockArray = pageArray.getJSONObject(i).getJSONArray("blocks");
                    for (int j = 0; j < pageBlockArray.length(); j++) {
                        blockIds.put(pageBlockArray.getJSONObject(j).getInt("block_id"));
                    }
                }

                blockModels = parseBlocks(blockIds);
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return blockModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

    }

    /**
     * Loads up to maxBlocksPerPage blocks per page within a date window. Each page that reports
     * blocks_remaining > 0 also gets a continuation BlocksRemaining entry added to the store's new blocks remaining, so the rest of
     * that page can be fetched later with startBlocksRemaining.
     */
    private ArrayList<Block> fetchPagedBlocks(JSONArray pageIds, String toDate, int toBlockId, String fromDate, int fromBlockId, int maxBlocksPerPage) {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            // The request names up to maxBlocksPerPage blocks per page between fromDate and
            // fromBlockId at the older end and toDate and toBlockId at the newer end. toDate may
            // be null.
            JSONObject blockResponse = ApiClient.getInstance(this).getBlocksBetweenDates(
                    pageIds, toDate, toBlockId, fromDate, fromBlockId, maxBlocksPerPage, errorCodes);
            ArrayList<Block> blockModels = new ArrayList<>();
            if (blockResponse != null && !errorCodes.isNotEmpty()) {
                JSONArray pageArray = blockResponse.getJSONArray("pages");

                for (int i = 0; i < pageArray.length(); i++) {
                    JSONObject pageObject = pageArray.getJSONObject(i);

                    JSONArray blockArray = pageObject.getJSONArray("blocks");
                    // This is set up before the loop so that blockModel.getBlockId() below still
                    // works when a page returns no blocks. In that case page_id stays 0 and no
                    // BlocksRemaining entry is written.
                    Block blockModel = new Block();
                    // Reset for every page. page_id is overwritten by each block, so it ends as
                    // the last block's page id.
                    int page_id = 0;
                    String mostRecentLastModified = null;

                    for (int j = 0; j < blockArray.length(); j++) {
                        JSONObject blockObject = blockArray.getJSONObject(j);
                        // The page id is read from the blocks, not from the page object.
                        page_id = blockObject.getInt("page_id");
                        blockModel = new Block();
                        blockModel.setBlockId(blockObject.getInt("block_id"));
                        blockModel.setPageId(page_id);
                        blockModel.setSortOrder(blockObject.getInt("order"));
                        // Unlike parseBlocks, pinned is read with no default given.
                        blockModel.setPinned(JsonPathUtil.getBoolean(blockObject, "pinned"));
                        // Holds the raw last_modified text of the last block in the array, which
                        // becomes the continuation's to-date.
                        mostRecentLastModified = blockObject.getString("last_modified");
                        blockModel.setLastModified(DateFormatter.parseTimestamp(blockObject.getString("last_modified")));
                        blockModel.setLayoutManagerId(blockObject.getInt("layout_manager_id"));

                        ArrayList<BlockLabel> blockLabelModels = new ArrayList<>();
                        JSONArray labelArray = blockObject.getJSONArray("labels");
                        for (int k = 0; k < labelArray.length(); k++) {
                            JSONObject labelObject = labelArray.getJSONObject(k);
                            BlockLabel labelModel = new BlockLabel();
                            labelModel.setBlockId(blockModel.getBlockId());
                            labelModel.setHidden(labelObject.getInt("hidden"));
                            labelModel.setText(labelObject.getString("text"));
                            labelModel.setLayoutId(labelObject.getInt("layout_label_id"));
                            if (!labelObject.isNull("action")) {
                                JSONObject action = labelObject.getJSONObject("action");
                                labelModel.setActionType(BlockLabel.ActionType.valueOf(action.getString("type")));
                                labelModel.setActionData(action.getString("data"));

                            } else {
                                labelModel.setActionData("");
                                labelModel.setActionType(BlockLabel.ActionType.none);
                            }
                            blockLabelModels.add(labelModel);
                        }
                        ArrayList<BlockTextArea> blockTextModels = new ArrayList<>();
                        JSONArray textModelArray = blockObject.getJSONArray("text_areas");
                        for (int l = 0; l < textModelArray.length(); l++) {
                            JSONObject textAreaObject = textModelArray.getJSONObject(l);
                            BlockTextArea textModel = new BlockTextArea();
                            textModel.setBlockId(blockModel.getBlockId());
                            textModel.setHidden(textAreaObject.getInt("hidden"));
                            textModel.setText(textAreaObject.getString("text"));
                            textModel.setLayoutId(textAreaObject.getInt("layout_text_area_id"));
                            blockTextModels.add(textModel);
                        }
                        ArrayList<BlockImage> blockResourceModels = new ArrayList<>();
                        JSONArray resourceModelArray = blockObject.getJSONArray("images");
                        for (int m = 0; m < resourceModelArray.length(); m++) {
                            JSONObject resourceObject = resourceModelArray.getJSONObject(m);
                            BlockImage resourceModel = new BlockImage();
                            resourceModel.setBlockId(blockModel.getBlockId());
                            resourceModel.setHidden(resourceObject.getInt("hidden"));
                            resourceModel.setLayoutId(resourceObject.getInt("layout_image_id"));
                            if (resourceObject.has("image")) {
                                JSONObject resource = resourceObject.getJSONObject("image");
                                resourceModel.setImageName(resource.getString("name"));
                                resourceModel.setMedia(parseMedia(resource));
                                resourceModel.setAspectRatio(resource.getDouble("width") / resource.getDouble("height"));
                            }
                            blockResourceModels.add(resourceModel);
                        }

                        blockModel.setTextAreas(blockTextModels);
                        blockModel.setImages(blockResourceModels);
                        blockModel.setLabels(blockLabelModels);



                        blockModels.add(blockModel);
                    }
                    // blocks_remaining must be present on every page object, or a JSONException
                    // ends the fetch.
                    int blocksRemaining = pageObject.getInt("blocks_remaining");
                    // The continuation starts at the last block parsed on this page. toDate is
                    // that block's last_modified and toBlockId is its block id. A page with an empty
                    // block list never qualifies, because page_id keeps its initial 0.
                    if (blocksRemaining > 0 && page_id > 0) {
                        BlocksRemaining table = new BlocksRemaining();
                        table.setPageId(page_id);
                        // Trace: the first call from fetchPageBlocks with fromDate "1970-01-01
                        // 00:00:00" returns 20 blocks for page 7, the last with id 331, and
                        // blocks_remaining is 12. The entry is page 7, from that date with block
                        // id 0, to block 331's last_modified and id 331, with 12 remaining.
                        table.setFromBlockDate(fromDate);
                        table.setFromBlockId(0);
                        table.setToBlockDate(mostRecentLastModified);
                        table.setToBlockId(blockModel.getBlockId());
                        table.setBlocksRemaining(blocksRemaining);
                        store.getNewBlocksRemaining().add(table);
                    }
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return blockModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches one layout of type "manager" and sorts its layout objects by layout_type into the
     * managers, labels, images, spacers and text areas of a BlockLayout. A layout_type that
     * matches no ElementType name throws IllegalArgumentException before the switch.
     */
    private BlockLayout fetchLayout(int layoutId) {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getLayout(layoutId, "manager", errorCodes);
            BlockLayout bundleModel = new BlockLayout();
            // The layout id is recorded as known before the request. Later blocks in the same run
            // that share this layout are not fetched again, even if this request then throws.
            knownIds.add(layoutId);
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray objects = response.getJSONArray("layout_objects");
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject object = objects.getJSONObject(i);
                    // layout_type must be an exact enum name, with no case change.
                    LayoutElement.ElementType type = LayoutElement.ElementType.valueOf(object.getString("layout_type"));
                    JSONObject data = object.getJSONObject("variables");
                    switch (type) {
                        case manager:
                            ManagerElement containerModel = new ManagerElement();
                            containerModel.setLayoutId(object.getInt("layout_id"));
                            // All five element kinds read the same box fields: width, background
                            // color, min and max height, and four margins.
                            containerModel.setWidth(data.getDouble("width"));
                            containerModel.setBackgroundColor(data.getLong("background_color"));
                            containerModel.setMaxHeight(data.getDouble("height_maximum"));
                            containerModel.setMinHeight(data.getDouble("height_minimum"));
                            containerModel.setMarginBottom(data.getDouble("margin_bottom"));
                            containerModel.setMarginLeft(data.getDouble("margin_left"));
                            containerModel.setMarginRight(data.getDouble("margin_right"));
                            containerModel.setMarginTop(data.getDouble("margin_top"));
                            // Orientation is matched as sent, with no case change, unlike
                            // alignment.
                            containerModel.setOrientation(ManagerElement.Orientation.valueOf(data.getString("orientation")));
                            JSONArray childArray = object.getJSONArray("children");
                            ArrayList<LayoutChild> children = new ArrayList<>();
                            for (int j = 0; j < childArray.length(); j++) {
                                JSONObject metricObject = childArray.getJSONObject(j);
                                LayoutChild metric = new LayoutChild();
                                metric.setChildIndex(metricObject.getInt("child_index"));
                                metric.setLayoutType(LayoutElement.ElementType.valueOf(metricObject.getString("child_layout_type")));
                                // Each child records the container's layout id as its parent,
                                // linking it back to this manager.
                                metric.setParentId(containerModel.getLayoutId());
                                metric.setLayoutId(metricObject.getInt("child_layout_id"));

                                children.add(metric);
                            }
                            containerModel.setChildren(children);

                            bundleModel.getManagers().add(containerModel);
                            break;
                        case label:
                            LabelElement textModel = new LabelElement();
                            textModel.setLayoutId(object.getInt("layout_id"));
                            textModel.setWidth(data.getDouble("width"));
                            textModel.setBackgroundColor(data.getLong("background_color"));
                            textModel.setMaxHeight(data.getDouble("height_maximum"));
                            textModel.setMinHeight(data.getDouble("height_minimum"));
                            textModel.setMarginBottom(data.getDouble("margin_bottom"));
                            textModel.setMarginLeft(data.getDouble("margin_left"));
                            textModel.setMarginRight(data.getDouble("margin_right"));
                            textModel.setMarginTop(data.getDouble("margin_top"));
                            textModel.setText(data.getString("text"));
                            // Alignment is upper-cased before the lookup, so "left" and "LEFT"
                            // both match. An unknown value still throws.
                            textModel.setAlignment(Alignment.valueOf(data.getString("alignment").toUpperCase()));
                            JSONObject styles = data.getJSONObject("styles");
                            textModel.setFontFamily(styles.getString("font_family"));
                            textModel.setFontSize(styles.getInt("font_size"));
                            textModel.setColor(styles.getLong("color"));
                            // An unknown font_style falls back to NORMAL. A missing font_style key
                            // still throws JSONException.
                            try {
                                textModel.setFontStyle(FontStyle.valueOf(styles.getString("font_style").toUpperCase()));
                            } catch (IllegalArgumentException e) {
                                textModel.setFontStyle(FontStyle.valueOf("NORMAL"));
                            }

                            bundleModel.getLabels().add(textModel);
                            break;
                        // Images read only the common box fields. The picture itself comes from
                        // the block's images.
                        case image:
                            ImageElement imageModel = new ImageElement();
                            imageModel.setLayoutId(object.getInt("layout_id"));
                            imageModel.setWidth(data.getDouble("width"));
                            imageModel.setBackgroundColor(data.getLong("background_color"));
                            imageModel.setMaxHeight(data.getDouble("height_maximum"));
                            imageModel.setMinHeight(data.getDouble("height_minimum"));
                            imageModel.setMarginBottom(data.getDouble("margin_bottom"));
                            imageModel.setMarginLeft(data.getDouble("margin_left"));
                            imageModel.setMarginRight(data.getDouble("margin_right"));
                            imageModel.setMarginTop(data.getDouble("margin_top"));

                            bundleModel.getImages().add(imageModel);
                            break;
                        case spacer:
                            SpacerElement spacerModel = new SpacerElement();
                            spacerModel.setLayoutId(object.getInt("layout_id"));
                            spacerModel.setWidth(data.getDouble("width"));
                            spacerModel.setBackgroundColor(data.getLong("background_color"));
                            spacerModel.setMaxHeight(data.getDouble("height_maximum"));
                            spacerModel.setMinHeight(data.getDouble("height_minimum"));
                            spacerModel.setMarginBottom(data.getDouble("margin_bottom"));
                            spacerModel.setMarginLeft(data.getDouble("margin_left"));
                            spacerModel.setMarginRight(data.getDouble("margin_right"));
                            spacerModel.setMarginTop(data.getDouble("margin_top"));

                            bundleModel.getSpacers().add(spacerModel);
                            break;
                        case textarea:
                            TextAreaElement textAreaModel = new TextAreaElement();
                            textAreaModel.setLayoutId(object.getInt("layout_id"));
                            textAreaModel.setWidth(data.getDouble("width"));
                            textAreaModel.setBackgroundColor(data.getLong("background_color"));
                            textAreaModel.setMaxHeight(data.getDouble("height_maximum"));
                            textAreaModel.setMinHeight(data.getDouble("height_minimum"));
                            textAreaModel.setMarginBottom(data.getDouble("margin_bottom"));
                            textAreaModel.setMarginLeft(data.getDouble("margin_left"));
                            textAreaModel.setMarginRight(data.getDouble("margin_right"));
                            textAreaModel.setMarginTop(data.getDouble("margin_top"));

                            textAreaModel.setText(data.getString("text"));
                            textAreaModel.setAlignment(Alignment.valueOf(data.getString("alignment").toUpperCase()));
                            // wysiwyg_enabled is a required boolean for text areas only.
                            textAreaModel.setWysiwygEnabled(data.getBoolean("wysiwyg_enabled"));
                            JSONObject textAreaStyles = data.getJSONObject("styles");
                            textAreaModel.setFontFamily(textAreaStyles.getString("font_family"));
                            textAreaModel.setFontSize(textAreaStyles.getInt("font_size"));
                            textAreaModel.setColor(textAreaStyles.getLong("color"));
                            try {
                                textAreaModel.setFontStyle(FontStyle.valueOf(textAreaStyles.getString("font_style").toUpperCase()));
                            } catch (IllegalArgumentException e) {
                                textAreaModel.setFontStyle(FontStyle.valueOf("NORMAL"));
                            }
                            bundleModel.getTextAreas().add(textAreaModel);
                            break;

                    }
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return bundleModel;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Fetches every help page and maps each to a HelpPage, consuming one progress step per entry.
     * The linked page id it reads is what handleUpdateResponse uses to fetch the pages behind the
     * help entries.
     */
    private ArrayList<HelpPage> fetchHelpPages() {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getHelpPages(errorCodes);
            ArrayList<HelpPage> tileModels = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray tileArray = response.getJSONArray("help_pages");
                for (int i = 0; i < tileArray.length(); i++) {
                    JSONObject tileObject = tileArray.getJSONObject(i);
                    HelpPage tileModel = new HelpPage();
                    tileModel.setId(Integer.parseInt(tileObject.getString("help_id")));
                    tileModel.setLastModified(tileObject.getString("last_modified"));
                    tileModel.setName(tileObject.getString("name"));
                    // order arrives as text and is parsed to int, so non-numeric text throws
                    // NumberFormatException.
                    tileModel.setSortOrder(Integer.parseInt(tileObject.getString("order")));
                    // The image object is optional, tested with has(). Width and height are parsed
                    // from text to int.
                    if (tileObject.has("image")) {
                        JSONObject image = tileObject.getJSONObject("image");
                        tileModel.setMedia(parseMedia(image));
                        tileModel.setImageName(image.getString("name"));
                        tileModel.setImageWidth(Integer.parseInt(image.getString("width")));
                        tileModel.setImageHeight(Integer.parseInt(image.getString("height")));
                    }
                    // The page object is required, and its page_id links the entry to a
                    // ContentPage.
                    JSONObject pageObject = tileObject.getJSONObject("page");
                    tileModel.setPageId(Integer.parseInt(pageObject.getString("page_id")));
                    tileModel.setPageName(pageObject.getString("name"));

                    tileModels.add(tileModel);
                    stepsLeft--;
                    publishProgress();
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return tileModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same mapping as fetchHelpPages for about pages, including one step per entry and the
     * required page link.
     */
    private ArrayList<AboutPage> fetchAboutPages() {
        try {
            SynchronizedIntList errorCodes = new SynchronizedIntList();
            JSONObject response = ApiClient.getInstance(this).getAboutPages(errorCodes);
            ArrayList<AboutPage> aboutModels = new ArrayList<>();
            if (response != null && !errorCodes.isNotEmpty()) {
                JSONArray aboutArray = response.getJSONArray("about_pages");
                for (int i = 0; i < aboutArray.length(); i++) {
                    JSONObject aboutObject = aboutArray.getJSONObject(i);
                    AboutPage aboutModel = new AboutPage();
                    aboutModel.setId(Integer.parseInt(aboutObject.getString("about_id")));
                    aboutModel.setLastModified(aboutObject.getString("last_modified"));
                    aboutModel.setName(aboutObject.getString("name"));
                    aboutModel.setSortOrder(Integer.parseInt(aboutObject.getString("order")));
                    if (aboutObject.has("image")) {
                        JSONObject image = aboutObject.getJSONObject("image");
                        aboutModel.setMedia(parseMedia(image));
                        aboutModel.setImageName(image.getString("name"));
                        aboutModel.setImageWidth(Integer.parseInt(image.getString("width")));
                        aboutModel.setImageHeight(Integer.parseInt(image.getString("height")));
                    }
                    JSONObject pageObject = aboutObject.getJSONObject("page");
                    aboutModel.setPageId(Integer.parseInt(pageObject.getString("page_id")));
                    aboutModel.setPageName(pageObject.getString("name"));

                    aboutModels.add(aboutModel);
                    stepsLeft--;
                    publishProgress();
                }
            } else {
                throw new ServerException(errorCodes.getOrDefault(0, 0));
            }
            return aboutModels;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Counts help pages with a separate request, for countUpdates to size the updated help step. A
     * null response or any code throws ServerException.
     */
    private int countHelpPages() throws ServerException, IOException, JSONException {
        SynchronizedIntList errorCodes = new SynchronizedIntList();
        JSONObject response = ApiClient.getInstance(this).getHelpPages(errorCodes);
        int helpPages;
        if (response != null && !errorCodes.isNotEmpty()) {
            helpPages = response.getJSONArray("help_pages").length();
        } else {
            throw new ServerException(errorCodes.getOrDefault(0, 0));
        }
        return helpPages;
    }

    /**
     * Counts about pages the same way, for the updated about term in countUpdates.
     */
    private int countAboutPages() throws ServerException, IOException, JSONException {
        SynchronizedIntList errorCodes = new SynchronizedIntList();
        JSONObject response = ApiClient.getInstance(this).getAboutPages(errorCodes);
        int aboutPages;
        if (response != null && !errorCodes.isNotEmpty()) {
            aboutPages = response.getJSONArray("about_pages").length();
        } else {
            throw new ServerException(errorCodes.getOrDefault(0, 0));
        }
        return aboutPages;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original Throwable is thrown as
        // is. The RuntimeException return type lets callers write throw sneakyThrow(t), though no
        // value is ever returned.
        throw (T) thrown;
    }

    /**
     * Carries one int code from a failed request. The code is 2 for the module check, and the
     * value of errorCodes.getOrDefault(0, 0) elsewhere.
     */
    private class ServerException extends Exception {
        private int errorCode;

        ServerException(int errorCode) {
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

    }

    /**
     * Starts a continuation fetch for one page. nextId becomes nextHighestBlockId in
     * fetchBlocksRemaining and selects the stored entry. It is ignored while syncing is set.
     */
    public static void startBlocksRemaining(Context context, int pageId, int nextId) {
        if (!syncing) {
            syncing = true;
            Intent intent = new Intent(context, UpdateIntentService.class);
            intent.setAction(ACTION_FETCH_BLOCKS_REMAINING);
            intent.putExtra(PAGE_ID_TO_FETCH, pageId);
            intent.putExtra(BLOCK_ID_REMAINING, nextId);
            context.startService(intent);
        }

    }

    /**
     * Reports the shared flag, which is true from a successful start call until the job clears it.
     * Any of the three jobs counts.
     */
    public synchronized static boolean isRefreshing() {
        return syncing;
    }

}
