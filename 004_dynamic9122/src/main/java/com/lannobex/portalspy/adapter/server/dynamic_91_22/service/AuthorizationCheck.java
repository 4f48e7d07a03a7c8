package com.lannobex.portalspy.adapter.server.dynamic_91_22.service;

import com.epicentric.common.StringUtils;
import com.epicentric.common.website.EntityUtils;
import com.epicentric.common.website.SessionInfo;
import com.epicentric.entity.Entity;
import com.epicentric.entity.EntityPersistenceException;
import com.epicentric.metastore.MetaStore;
import com.epicentric.metastore.MetaStoreDocument;
import com.epicentric.metastore.MetaStoreFolder;
import com.epicentric.user.User;
import com.epicentric.users.UserGroup;
import com.epicentric.users.UserGroupManager;
import com.lannobex.portalspy.adapter.server.fixed015.BaseServlet;
import com.vignette.portal.log.LogWrapper;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * Checks user privileges and reports an authorization code:
 * <ul>
 * <li>-1: no user in the session</li>
 * <li>0: unauthorized user</li>
 * <li>1: system administrator</li>
 * <li>2: member of the read-only group</li>
 * </ul>
 *
 */
public class AuthorizationCheck extends BaseServlet {

    /** logger */
    private static final LogWrapper LOG = new LogWrapper(AuthorizationCheck.class);
    /** readonly identifier */
    private static final int READONLY_USER = 2;
    /** MetaStore folder */
    private static final String METASTORE_FOLDER = "/system/siterise";
    /** readonly group name */
    private static final String READ_ONLY_GROUP_DEFAULT = "SiteriseReadOnly";
    
    /**
     * Stub method.
     * 
     * @param req portal HttpServletRequest
     * @param resp portal HttpServletResponse
     * @return null User (we never return Non-Null User object)
     */
    public static User getCurrentUser(HttpServletRequest req, HttpServletResponse resp) {
        // stub method -- never return a Non-Null user
        return null;
    }

    /**
     * Delegates to:
     * <code>com.epicentric.common.website.EntityUtils.isSystemAdminUser(User)</code> or
     * <code>com.epicentric.user.User.isSystemAdminUser()</code>.
     * 
     * @param user User object
     * @return true if either check reports a system administrator, false otherwise
     *         (also when a check fails with an exception)
     */
    public static boolean isSystemAdminUser(User user) {
        // Any exception from either check is logged and reported as false, so a failing lookup
        // never grants admin.
        boolean retval = false;
        try {
            // Short-circuit: User.isSystemAdminUser() is consulted only when EntityUtils reports
            // false.
            retval = EntityUtils.isSystemAdminUser(user) || user.isSystemAdminUser();
        }
        catch (Exception e) {
            LOG.error(e);
        }
        return retval;
    }

    /** @return current user */
    private User getUser(HttpServletRequest req, HttpServletResponse res) {
        // getSession() creates a session if none exists. A missing SessionInfo attribute yields a
        // null user, which calculateUserType maps to -1.
        SessionInfo sessionInfo = (SessionInfo) req.getSession().getAttribute("epicentric_session_info");
        return (sessionInfo == null) ? null : sessionInfo.getUser();
    }

    /**
     * The client uses a cascading logic check:
     * <ul>
     * <li>User is null:
     * <ul><li>authCode == Unknown: -1</li></ul>
     * </li>
     * <li>User is neither admin nor read-only group member:
     * <ul><li>authCode == Unauthorized: 0</li></ul>
     * </li>
     * <li>User is admin:
     * <ul><li>authCode == Authenticated: 1</li></ul>
     * </li>
     * <li>User is read-only group member:
     * <ul><li>authCode == Viewer: 2</li></ul>
     * </li>
     * </ul>
     * 
     * @param user portal User object
     * @return -1 Unknown, 0 Unauthorized, 1 Authenticated, 2 Viewer
     */
    private int calculateUserType(User user) {
        // -1 is only kept for a null user; any non-null user starts at 0 (unauthorized) and can
        // only be raised from there.
        int userType = -1;
        if (user != null) {
            userType = 0;
            MetaStore ms = MetaStore.getDefaultMetaStore();
            MetaStoreFolder folder = ms.getFolder(METASTORE_FOLDER, true);
            MetaStoreDocument document = folder.getDocument("readOnlyGroup", true);

            boolean aclpass = false;
            // A failure to persist the default group name is logged and leaves aclpass false. The
            // user still gets the admin check below.
            try {
                aclpass = checkACL(user, document, "groupName");
            }
            catch (EntityPersistenceException e) {
                LOG.error(e);
            }
            // Order matters: the admin check runs last, so a user who is both admin and read-only
            // member gets 1, not 2.
            if (aclpass)
                userType = READONLY_USER;
            if (isSystemAdminUser(user))
                userType = 1;
        }
        return userType;
    }

    /**
     * Verifies the user's groups against the read-only group name stored in the
     * MetaStore document; stores the default group name if none is set.
     * 
     * @param user portal User object
     * @param document MetaStore document
     * @param aclType acl group name
     * @return true if the user is a member of the read-only group
     */
    private boolean checkACL(User user, MetaStoreDocument document, String aclType)
            throws EntityPersistenceException {
        String groupID = document.getStringProperty(aclType);
        // The explicit null test comes first; an empty name is treated like a missing one.
        if (groupID == null || StringUtils.isEmpty(groupID)) {
            groupID = READ_ONLY_GROUP_DEFAULT;
            // The default name is written back and persisted, so even a plain GET can update the
            // MetaStore document. Later requests read the stored value instead of the constant.
            document.setProperty(aclType, groupID);
            document.update();
        }
        return isUserInGroup(user, groupID);
    }

    /**
     * Verify a user's Group membership.
     * 
     * @param user portal User object
     * @param id group id
     * @return true for access, false otherwise
     */
    private boolean isUserInGroup(User user, String id) {
        boolean retval = false;
        try {
            UserGroupManager groupMgr = UserGroupManager
                    .getDefaultUserGroupManager();
            // A null group here makes group.getUniqueID() throw NullPointerException. That is
            // swallowed below, so an unknown group name means "not a member" without logging.
            UserGroup group = groupMgr.getGroup(id);
            Entity groupEntity = EntityUtils.getGroup(group.getUniqueID());
            retval = EntityUtils.isMember(user, groupEntity);
        }
        catch (NullPointerException npe) {
            // not an error, skip.
        }
        catch (Exception e) {
            LOG.error(e);
        }
        return retval;
    }

    /**
     * Handler for GET requests:
     * <ul>
     * <li>?authcheck=</li>
     * </ul>
     * 
     * @param req portal HttpServletRequest
     * @param resp portal HttpServletResponse
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) {
        // The body is only the bare integer code, e.g. "2" for a read-only member.
        resp.setHeader("Content-Type", "text/plain");
        ServletOutputStream out;
        try {
            out = resp.getOutputStream();
            LOG.debug("auth check");
            User user = getUser(req, resp);
            int authCode = calculateUserType(user);
            LOG.debug("Auth check code: " + authCode);
            // Status is set before printing, while the response can still change. Once output is
            // committed, a later setStatus in the catch block has no effect.
            resp.setStatus(HttpServletResponse.SC_OK);
            out.print(authCode);
            out.flush();
        }
        catch (Exception exception) {
            try {
                // On failure the client gets 500 with the exception message as the body instead of
                // a code.
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                resp.getOutputStream().println(exception.getMessage());
                resp.getOutputStream().flush();
                LOG.error(exception);
            }
            catch (IOException e) {
                LOG.error(e);
            }
        }
    }
}
