/*
 * Turns a configured API type into one Facebook write or delete call made through the service
 * supplied by the base processor. put and dumpOutput first replace the API query with any
 * non-empty incoming payload. postOrDelete then looks the API type up in FUNCTIONS and invokes the
 * matching no-argument method of this class by reflection, while delete does the same through the
 * smaller DELETE_FUNCTIONS map. Each action method reads its inputs from the processor properties,
 * builds a facebook4j update object or parameter map, and uses the self form or the given-id form
 * of the call depending on whether an id is present. The API query is shared state: postUpdate
 * treats it as a target id, and callPostEndpoint treats it as a JSON parameter map.
 */
package com.solnolix.io;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.solnolix.resource.Resource;
import com.solnolix.util.DateUtil;
import com.solnolix.util.Repeater;
import com.solnolix.util.Utils;
import com.solnolix.util.log.EtlLogger;
import com.solnolix.util.log.Logger;

import facebook4j.CheckinUpdate;
import facebook4j.EventUpdate;
import facebook4j.GeoLocation;
import facebook4j.PostUpdate;
import facebook4j.PrivacyBuilder;
import facebook4j.PrivacyType;
import facebook4j.RawAPIResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Facebook POST and DELETE IO processor. The API type property selects which
 * Facebook call is made.
 */
public class FacebookPostProcessor extends BaseFacebookProcessor {
    /**
     * IO processor name.
     */
    public final static String NAME = "Facebook POST and DELETE API";

    /**
     * Each label is a lookup key: the "apitype" property must equal one of these strings exactly,
     * wording included, for FUNCTIONS or DELETE_FUNCTIONS to find it.
     */
    private static final String POST_UPDATE = "post my status update or status update " +
            "for the user id";
    private static final String POST_ACHIVEMENT = "post link to my achivement or link to achivement for user id";
    private static final String CHECKIN = "checkin myself or checkin user with a given id";
    private static final String CREATE_EVENT = "create event myself or create event for the user with a given id";
    private static final String COMMENT = "comment post with a given id";
    private static final String LIKE = "like post with a given id";
    private static final String UNLIKE = "unlike post with a given id";
    private static final String DELETE_ACHIVEMENT = "delete my achivement with a given link or achivement for the user id";
    private static final String DELETE_EVENT = "delete event with a given id";
    private static final String DELETE_POST = "delete post with a given id";
    private static final String DELETE_FRIEND_LIST = "delete friends list with a given id";
    private static final String DELETE_COMMENT = "delete comment with a given id";
    private static final String RAW_POST = "call any Facebook POST API endpoint using endpoint name and map of parameters";
    private static final String RAW_DELETE = "call any Facebook DELETE API endpoint";

    /**
     * Maps each API type label to the name of a no-argument method declared in this class.
     * postOrDelete resolves that name with getDeclaredMethod, so renaming a method without
     * updating its value here fails only at run time, with NoSuchMethodException.
     */
    private static Map<String, String> FUNCTIONS = new HashMap<String, String>();
    /**
     * Holds the subset of types accepted by delete(). RAW_DELETE is not listed, so a raw delete
     * can only go through postOrDelete; UNLIKE is listed alongside the delete types.
     */
    private static Map<String, String> DELETE_FUNCTIONS;

    static {
        FUNCTIONS.put(POST_UPDATE, "postUpdate");
        FUNCTIONS.put(POST_ACHIVEMENT, "postAchievement");
        FUNCTIONS.put(CHECKIN, "checkin");
        FUNCTIONS.put(CREATE_EVENT, "createEvent");
        FUNCTIONS.put(COMMENT, "comment");
        FUNCTIONS.put(LIKE, "like");
        FUNCTIONS.put(UNLIKE, "unlike");
        FUNCTIONS.put(DELETE_ACHIVEMENT, "deleteAchievement");
        FUNCTIONS.put(DELETE_EVENT, "deleteEvent");
        FUNCTIONS.put(DELETE_POST, "deletePost");
        FUNCTIONS.put(DELETE_FRIEND_LIST, "deleteFriendList");
        FUNCTIONS.put(DELETE_COMMENT, "deleteComment");
        FUNCTIONS.put(RAW_POST, "callPostEndpoint");
        FUNCTIONS.put(RAW_DELETE, "callDeleteEndpoint");

        DELETE_FUNCTIONS = new HashMap<String, String>();
        DELETE_FUNCTIONS.put(DELETE_ACHIVEMENT, "deleteAchievement");
        DELETE_FUNCTIONS.put(DELETE_EVENT, "deleteEvent");
        DELETE_FUNCTIONS.put(DELETE_POST, "deletePost");
        DELETE_FUNCTIONS.put(DELETE_FRIEND_LIST, "deleteFriendList");
        DELETE_FUNCTIONS.put(DELETE_COMMENT, "deleteComment");
        DELETE_FUNCTIONS.put(UNLIKE, "unlike");
    }

    /**
     * These keys are read with getProperties(). The id, the location and the API query come from
     * base-class accessors instead.
     */
    private static final String API_TYPE_PROP = "apitype";
    private static final String ENDPOINT_NAME_PROP = "endpoint";
    private static final String POST_MESSAGE_PROP = "postmessage";
    private static final String POST_MESSAGE_NAME_PROP = "postmessagename";
    private static final String POST_MESSAGE_START_PROP = "postmessagestart";
    private static final String POST_MESSAGE_END_PROP = "postmessageend";
    private static final String POST_MESSAGE_CAPTION_PROP = "postmessagecaption";
    private static final String POST_MESSAGE_DESCRIPTION_PROP = "postmessagedescription";
    private static final String POST_MESSAGE_PICTURE_PROP = "postmessagepicture";
    private static final String POST_MESSAGE_LINK_PROP = "postmessagelink";
    private static final String POST_MESSAGE_TAGS_PROP = "postmessagetags";
    private static final String POST_MESSAGE_PRIVACY_PROP = "postmessageprivacy";
    private static final String POST_MESSAGE_PUBLISHED_PROP = "postmessagepublished";
    private static final String POST_MESSAGE_SCHEDULED_PUBLISH_TIME_PROP = "postmessageschedulepublishtime";

    public String postUpdate() throws Exception {
        String message = getProperty(POST_MESSAGE_PROP, null);
        String link = getProperties().getProperty(POST_MESSAGE_LINK_PROP);

        // At least one of message or link must be non-empty, because a PostUpdate needs one of
        // them as its body.
        if (Utils.isNothing(message) && Utils.isNothing(link))
            throw new Exception("Either message or link are required " +
                    "to post status update");

        PostUpdate postUpdate = null;

        if (Utils.isNothing(link))
            postUpdate = new PostUpdate(message);

        // With an empty message the post is built from the link alone. Otherwise the message is
        // the body, and a non-empty link is attached to it.
        if (Utils.isNothing(message))
            postUpdate = new PostUpdate(new URL(link));
        else {
            postUpdate = new PostUpdate(message);
            if (!Utils.isNothing(link))
                postUpdate.setLink(new URL(link));
        }

        String name = getProperties().getProperty(POST_MESSAGE_NAME_PROP);
        if (!Utils.isNothing(name))
            postUpdate.setName(name);

        String caption = getProperties().getProperty(POST_MESSAGE_CAPTION_PROP);
        if (!Utils.isNothing(caption))
            postUpdate.setCaption(caption);

        String description = getProperties().getProperty(POST_MESSAGE_DESCRIPTION_PROP);
        if (!Utils.isNothing(description))
            postUpdate.setDescription(description);

        String picture = getProperties().getProperty(POST_MESSAGE_PICTURE_PROP);
        if (!Utils.isNothing(picture))
            postUpdate.setPicture(new URL(picture));

        String tags = getProperties().getProperty(POST_MESSAGE_TAGS_PROP);
        if (!Utils.isNothing(tags))
            postUpdate.setTags(tags);

        // The "center" location, when present, is attached in its toString form as the post's
        // object attachment.
        GeoLocation location = getLocation("center");
        if (location != null)
            postUpdate.setObjectAttachment(location.toString());

        String privacy = getProperties().getProperty(POST_MESSAGE_PRIVACY_PROP);
        if (!Utils.isNothing(privacy)) {
            // Spaces become underscores before the PrivacyType lookup, so a value such as "ALL
            // FRIENDS" is looked up as "ALL_FRIENDS".
            privacy = privacy.replaceAll(" ", "_");
            postUpdate.setPrivacy(new PrivacyBuilder().setValue(PrivacyType.getInstance(privacy)).build());
        }

        // true is the fallback value handed to Utils.str2Bool together with the published
        // property.
        postUpdate.setPublished(Utils.str2Bool(getProperties()
                .getProperty(POST_MESSAGE_PUBLISHED_PROP), true));

        String publishTime = getProperties().getProperty(POST_MESSAGE_SCHEDULED_PUBLISH_TIME_PROP);
        if (!Utils.isNothing(publishTime)) {
            // An unparsable schedule time does not abort the post: it is logged at level 3 and the
            // update is sent without a scheduled time.
            try {
                Date date = DateUtil.parse(publishTime);
                postUpdate.setScheduledPublishTime(date);
            } catch (Exception ex) {
                Logger.log(3,
                        EtlLogger.class,
                        String.format("%s is not a valid date", publishTime),
                        ex);
            }
        }

        // Here the API query is the target feed id. When it is empty the update goes to the
        // authenticated user's own feed. Because put and dumpOutput overwrite the query with their
        // payload, the payload becomes this id.
        String id = getApiQuery();
        return Utils.isNothing(id) ? getService().postFeed(postUpdate) :
                getService().postFeed(id, postUpdate);
    }

    public String postAchievement() throws Exception {
        String link = getProperties().getProperty(POST_MESSAGE_LINK_PROP);
        if (Utils.isNothing(link))
            throw new Exception("Link is required to post achievement");
        // getId receives null here, so an absent id is allowed and selects the form of the call
        // without an id.
        String id = getId(null);
        return Utils.isNothing(id) ? getService().postAchievement(new URL(link)) :
                getService().postAchievement(id, new URL(link));
    }

    public String checkin() throws Exception {
        // The place name comes from the name property. Both it and the "center" location must be
        // present before a CheckinUpdate is built.
        String place = getProperties().getProperty(POST_MESSAGE_NAME_PROP);
        GeoLocation location = getLocation("center");
        // Fails when either place or location is missing.
        if (Utils.isNothing(place) || Utils.isNothing(location))
            throw new Exception("Place name and location " +
                    "are required to checkin");

        CheckinUpdate checkinUpdate = new CheckinUpdate(place, location);

        String message = getProperty(POST_MESSAGE_PROP, null);
        if (!Utils.isNothing(message))
            checkinUpdate.setMessage(message);

        String link = getProperties().getProperty(POST_MESSAGE_LINK_PROP);
        if (!Utils.isNothing(link))
            checkinUpdate.setLink(new URL(link));

        String picture = getProperties().getProperty(POST_MESSAGE_PICTURE_PROP);
        if (!Utils.isNothing(picture))
            checkinUpdate.setPicture(new URL(picture));

        String tags = getProperties().getProperty(POST_MESSAGE_TAGS_PROP);
        if (!Utils.isNothing(tags))
            checkinUpdate.setTags(tags);

        // The target user comes from the "anyid" property rather than from getId. If it is empty,
        // the checkin is made for the authenticated user.
        String id = getProperties().getProperty("anyid");
        return Utils.isNothing(id) ? getService().checkin(checkinUpdate) :
                getService().checkin(id, checkinUpdate);
    }

    public String createEvent() throws Exception {
        String name = getProperties().getProperty(POST_MESSAGE_NAME_PROP);
        String startTime = getProperties().getProperty(POST_MESSAGE_START_PROP);
        // Throws when either name or start time is missing.
        if (Utils.isNothing(name) || Utils.isNothing(startTime))
            throw new Exception("Event name and start time are required " +
                    "to create an event");

        // Start and end times are parsed without a catch, so a bad date aborts event creation,
        // unlike the scheduled time in postUpdate.
        EventUpdate eventUpdate = new EventUpdate(name,
                DateUtil.toCalendar(DateUtil.parse(startTime)));

        String endTime = getProperties().getProperty(POST_MESSAGE_END_PROP);
        if (!Utils.isNothing(endTime))
            eventUpdate.setEndTime(DateUtil.toCalendar(DateUtil.parse(endTime)));

        GeoLocation location = getLocation("center");
        if (location != null)
            eventUpdate.setLocation(location.toString());

        String link = getProperties().getProperty(POST_MESSAGE_LINK_PROP);
        // The link property becomes the ticket URI. A value with invalid URI syntax makes the URI
        // constructor throw, and the event is not created.
        if (!Utils.isNothing(link))
            eventUpdate.setTicketURI(new URI(link));

        String description = getProperties().getProperty(POST_MESSAGE_DESCRIPTION_PROP);
        if (!Utils.isNothing(description))
            eventUpdate.setDescription(description);

        String id = getId(null);
        return Utils.isNothing(id) ? getService().createEvent(eventUpdate) :
                getService().createEvent(id, eventUpdate);
    }

    public String comment() throws Exception {
        // Unlike postUpdate, the message is read straight from the properties. Both it and the
        // post id are mandatory here.
        String message = getProperties().getProperty(POST_MESSAGE_PROP);
        String id = getId(null);
        if (Utils.isNothing(message) || Utils.isNothing(id))
            throw new Exception("Message and post id are required to comment a post");

        return getService().commentPost(id, message);
    }

    public boolean like() throws Exception {
        // No self form exists for liking, so getId is given a message string instead of null.
        String id = getId("Post id is required");
        return getService().likePost(id);
    }

    public boolean unlike() throws Exception {
        String id = getId("Post id is required");
        return getService().unlikePost(id);
    }

    public boolean deleteAchievement() throws Exception {
        // The link identifies the achievement and is required. The id only chooses between the
        // call for the authenticated user and the call for a given user.
        String link = getProperties().getProperty(POST_MESSAGE_LINK_PROP);
        if (Utils.isNothing(link))
            throw new Exception("Link is required to delete achievement post");

        String id = getId(null);
        return Utils.isNothing(id) ? getService().deleteAchievement(new URL(link)) :
                getService().deleteAchievement(id, new URL(link));
    }

    public boolean deleteEvent() throws Exception {
        String id = getId("Event id is required");
        return getService().deleteEvent(id);
    }

    public boolean deletePost() throws Exception {
        String id = getId("Post id is required");
        return getService().deletePost(id);
    }

    public boolean deleteFriendList() throws Exception {
        String id = getId("Friends list id is required");
        return getService().deleteFriendlist(id);
    }

    public boolean deleteComment() throws Exception {
        String id = getId("Comment id is required");
        return getService().deleteComment(id);
    }

    /**
     * Sends any POST endpoint, with parameters taken from the API query as JSON. For example,
     * endpoint "me/feed" with query {"message":"hi"} sends one parameter, message=hi.
     */
    public String callPostEndpoint() throws Exception {
        String endpointName = getProperties().getProperty(ENDPOINT_NAME_PROP);
        if (Utils.isNothing(endpointName))
            throw new Exception("Endpoint name is required");

        String payload = getApiQuery();
        if (Utils.isNothing(payload))
            throw new Exception("Payload is required");

        Object res = null;

        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // Gson reads the payload as a flat object of string values. A JSON array or a non-object
        // payload makes fromJson throw, and the call is never made.
        Map<String, String> parameters = gson.fromJson(payload,
                new TypeToken<Map<String, String>>() {}.getType());
        res = getService().callPostAPI(endpointName, parameters);

        // The result is a RawAPIResponse rendered with asString, any other object rendered with
        // toString, or "" for null.
        return res != null ? (res instanceof RawAPIResponse ?
                ((RawAPIResponse) res).asString() : res.toString()) : "";
    }

    public String callDeleteEndpoint() throws Exception {
        String endpointName = getProperties().getProperty(ENDPOINT_NAME_PROP);
        // The endpoint name is passed on without a presence check. A boolean response is returned
        // as the text "true" or "false".
        RawAPIResponse res = getService().callDeleteAPI(endpointName);
        return res.isBoolean() ? Boolean.toString(res.asBoolean()) :
                res != null ? res.toString() : "";
    }

    /**
     * Calls the method registered for the current API type, with retries.
     *
     * @return result of the called method.
     * @throws Exception If an error occurs.
     */
    public Object postOrDelete() throws Exception {
        // An unknown or missing API type is rejected before any reflection or network call.
        if (!FUNCTIONS.containsKey(getApiType()))
            throw new Exception(String.format("API %s does not exist",
                    getApiType()));

        // getDeclaredMethod on getClass() finds only methods declared by the runtime class itself,
        // so every mapped name must be a no-argument method declared there.
        final Method method = this.getClass()
                .getDeclaredMethod(FUNCTIONS.get(getApiType()));

        // The retry count and delay both come from base-class settings; each attempt re-invokes
        // the whole action method, so its properties are re-read.
        Repeater repeater = new Repeater(getRetries(), getDelay());

        return repeater.repeat(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                try {
                    // The method is invoked on the enclosing processor, so it sees the properties
                    // and API query current at the time of each attempt.
                    return method.invoke(FacebookPostProcessor.this);
                } catch (InvocationTargetException ex) {
                    // Reflection wraps whatever the action throws. Unwrapping rethrows the
                    // original Exception so callers and the repeater see the real error; other
                    // throwables, such as Errors, are wrapped because call() may only throw
                    // Exception.
                    if (ex.getTargetException() instanceof Exception)
                        throw (Exception) ex.getTargetException();

                    throw new Exception(ex.getTargetException());
                }
            }
        });
    }

    public boolean delete() throws Exception {
        // The lookup returns null for any type outside DELETE_FUNCTIONS, which Utils.isNothing
        // treats as a missing method name.
        String methodName = DELETE_FUNCTIONS.get(getApiType());
        if (Utils.isNothing(methodName))
            throw new Exception(String.format("%s is not a valit Facebook DELETE method", getApiType()));

        final Method method = this.getClass()
                .getDeclaredMethod(methodName);

        Repeater repeater = new Repeater(getRetries(), getDelay());

        return repeater.repeat(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                try {
                    // delete methods return a boolean, raw endpoints a RawAPIResponse
                    Object res = method.invoke(FacebookPostProcessor.this);
                    // Results are reduced to a boolean. A boolean RawAPIResponse gives its own
                    // value. Any other non-null result goes through its string form; for example,
                    // Boolean true from deletePost becomes "true" for Utils.str2Bool with a false
                    // fallback. A null result is false.
                    return res instanceof RawAPIResponse && ((RawAPIResponse) res).isBoolean() ?
                            ((RawAPIResponse) res).asBoolean() :
                            res != null ? Utils.str2Bool(res.toString(), false) :
                                    false;
                } catch (InvocationTargetException ex) {
                    if (ex.getTargetException() instanceof Exception)
                        throw (Exception) ex.getTargetException();

                    throw new Exception(ex.getTargetException());
                }
            }
        });
    }

    /**
     * Reads the label that selects the action; getList also uses it as the single resource name.
     */
    private String getApiType() {
        return getProperties().getProperty(API_TYPE_PROP);
    }

    /**
     * Returns output stream for the given resource.
     *
     * @param fileName resource name
     * @return output stream
     * @throws Exception If an error occurs
     */
    public OutputStream getOutputStream(final String fileName)
            throws Exception {
        // A fresh in-memory buffer is returned for every call, and fileName is not used.
        // dumpOutput casts the stream back to ByteArrayOutputStream, so it must receive a stream
        // created here.
        return new ByteArrayOutputStream();
    }

    /**
     * Uses the buffered output, if any, as the API query and then calls the
     * API.
     *
     * @param out          output stream
     * @param resourceName resource name
     * @throws Exception If an error occurs
     */
    public void dumpOutput(final OutputStream out, final String resourceName)
            throws Exception {
        if (out != null) {
            // The bytes are decoded with the platform default charset. An empty buffer leaves the
            // existing API query unchanged.
            String payload = new String(((ByteArrayOutputStream) out).toByteArray());
            if (!Utils.isNothing(payload))
                setApiQuery(payload);
        }

        // The API call runs even when out is null, using whatever API query is already set.
        postOrDelete();
    }

    /**
     * Getting resource is not supported.
     *
     * @param fromFolder folder path
     * @param filename   file name
     * @return input stream
     * @throws Exception If an error occurs
     */
    @Override
    public InputStream get(final String fromFolder, final String filename)
            throws Exception {
        throw new Exception(Resource.NOT_SUPPORTED_ERROR.getValue());
    }

    /**
     * Returns list of resources. Always returns one resource with the name
     * equal to the API type
     *
     * @param folder         folder path
     * @param filename       file name
     * @param includeFolders controls if folders should be included.
     * @param maxFiles       maximum number of the resources to get.
     * @return list of resources.
     * @throws Exception If an error occurs
     */
    public List<FileResource> getList(final String folder, final String filename,
                                      final boolean includeFolders, final int maxFiles)
            throws Exception {
        // The arguments are ignored. The list always holds exactly one entry, named after the API
        // type, which is null when "apitype" is unset.
        List<FileResource> list = new ArrayList<FileResource>();
        FileResource file = new FileResource();
        file.setName(getApiType());
        list.add(file);

        return list;
    }

    /**
     * Returns name of records IO processor.
     *
     * @return name of records IO processor.
     */
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isApi() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String appendPrefix() {
        return null;
    }

    public boolean forceFileExtension() {
        return true;
    }

    public IoProcessor getProxyIoProcessor(final String proxyUrl,
                                           final int proxyPort) {
        // The proxy URL and port are not used; a new processor instance is returned as is.
        return new FacebookPostProcessor();
    }

    public String getPropsWizardResource() {
        return "com/solnolix/io/facebook_post.xml";
    }

    @Override
    public boolean preserveUrl() {
        return false;
    }

    /**
     * Puts resource using given post message.
     *
     * @param toFolder folder path
     * @param filename file name
     * @param in       input stream with the payload
     * @return IO status
     * @throws Exception If an error occurs
     */
    @Override
    public IoStatus put(final String toFolder,
                        final String filename,
                        final InputStream in)
            throws Exception {
        if (in != null) {
            // A non-empty payload replaces the API query before the call, exactly as in
            // dumpOutput.
            String payload = Utils.readStringFromInputStream(in);
            if (!Utils.isNothing(payload))
                setApiQuery(payload);
        }

        Object res = postOrDelete();

        // Only a boolean RawAPIResponse can give a false status. Any other result yields a true
        // status, for example a Boolean false from like().
        return new IoStatus(res instanceof RawAPIResponse &&
                ((RawAPIResponse) res).isBoolean() ?
                ((RawAPIResponse) res).asBoolean() : true);
    }

    @Override
    public boolean delete(final String folder,
                          final String filename)
            throws Exception {
        // The folder and file name are ignored; the API type alone decides which delete method
        // runs.
        return delete();
    }
}
