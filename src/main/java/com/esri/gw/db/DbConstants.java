/*
 * Holds the SQL text for a persistence layer over user, group, item, account, licensing, session,
 * role and job tables, as string constants whose ? placeholders are bound in the order they
 * appear. Many queries carry optional filters written as "1=? OR condition" or "1=? AND
 * condition", so one statement covers several filter combinations through a bound flag. Some also
 * contain $types, $usernames, $excludedUsers or $passwords tokens, which must be replaced with
 * text before the statement is prepared. A static initializer at the end fills the private
 * fragment fields and the two user-notification statements by passing strings through decode and
 * mixing in GWNotificationTargetType.user. Everything is immutable once the class is initialized,
 * and the class cannot be instantiated.
 */
package com.esri.gw.db;

import com.esri.gw.data.GWNotificationTargetType;

/**
 * Constants with a literal initializer are compile-time constants, and javac copies them into
 * every class that reads them, so editing one means recompiling those classes. GET_USER_NOTIFS_STM
 * and DEL_USER_NOTIFS_STM are set at class initialization instead, so readers pick up their value
 * at run time.
 */
public final class DbConstants {

  /**
   * Private and empty so no instance can be made; every other member is static.
   */
  private DbConstants() {
  }

  /**
   * These are blank finals, so the compiler requires each of the five to be assigned exactly once,
   * which the static initializer at the end does. They are private, so nothing outside this class
   * can read them.
   */
  private static final String COMMON_FRAGMENT;
  private static final String SHARED_FRAGMENT;
  private static final String BASE_FRAGMENT;
  private static final String GENERAL_FRAGMENT;
  private static final String CORE_FRAGMENT;

  /**
   * There are sixteen columns but fifteen placeholders, because modified is filled by now() in the
   * sixth slot. The sixth bound parameter therefore goes to role, not modified, and pwd_salt and
   * level take parameters 14 and 15. Adding a column means keeping the column list and the values
   * list aligned by position, since nothing checks them by name.
   */
  public static final String CREATE_USER_STM = "INSERT INTO gw_users (username, email, sha_password, fullname, quota, modified, role, account_id, access, provider, disabled, security_question_idx, security_answer,idp_user_name, pwd_salt, level) values(?,?,?,?,?, now(),?,?,?,?,?,?,?,?,?,?)";
  /**
   * Creates the per-user usage row that the storage and item-count updates below modify. Without
   * it those UPDATEs change nothing, and the user queries that LEFT JOIN gw_users_usage return a
   * null storage_use.
   */
  public static final String INSERT_USER_USAGE_STM = "INSERT INTO gw_users_usage (username) values(?)";
  /**
   * Six columns and six placeholders in the same order. The metadata row created here is the one
   * the gw_users_metadata updates target; without it they affect zero rows.
   */
  public static final String INSERT_USER_METADATA_STM = "INSERT INTO gw_users_metadata (username, firstname, lastname, user_type, dp_status,dp_date) values(?,?,?,?,?,?)";
  /**
   * Only the username is inserted, so every other gw_users_security column starts at its table
   * default. pwd_exp and mfa_token are later set through UPDATE_GW_USER_SEC_PWD_EXP_STM and
   * SET_GW_USER_MFA_KEY_STM, which match no row unless this insert ran.
   */
  public static final String INSERT_USER_SECURITY_STM = "INSERT INTO gw_users_security (username) values (?)";
  
  /**
   * Ten columns but nine placeholders: modified is now(), so parameter 8 binds account_id and
   * parameter 9 binds origin. CREATE_ITEM_GWIMPL_STM, by contrast, binds eight columns and leaves
   * modified and origin out.
   */
  public static final String CREATE_ITEM_STM = "INSERT INTO gw_items (id, item, item_type, owner, owner_folder, access, item_size, modified, account_id, origin)"+
          " values (?,?,?,?,?,?,?,now(),?, ?)";
  
  /**
   * The new totals are computed from the stored values inside the UPDATE rather than read and
   * written back, so two uploads for one user both count. The first parameter is the added size
   * and the second the username; num_of_items always rises by exactly one. Example: storage_use
   * 1000 and num_of_items 4 with 250 bound become 1250 and 5.
   */
  public static final String UPDATE_USER_ITEM_USAGE_STM = "UPDATE gw_users_usage SET storage_use = storage_use + ?, num_of_items = num_of_items + 1 WHERE username = ?";
  /**
   * Returns no row, rather than zero, for a username that has no usage row.
   */
  public static final String GET_USER_STORAGE_USE_STM = "SELECT storage_use FROM gw_users_usage WHERE username = ?";
  /**
   * Uses a comma join, so a row comes back only when the user exists in both gw_users and
   * gw_users_usage. A user with no usage row gives an empty result rather than a null storage_use.
   */
  public static final String GET_USER_STORAGE_USE_AND_QUOTA_STM = "SELECT storage_use, quota FROM gw_users_usage b, gw_users a WHERE a.username = b.username AND a.username = ?";
  
  public static final String DELETE_ITEM_STM = "DELETE FROM gw_items WHERE id = ?";
  public static final String DELETE_ITEMS_STM = "DELETE FROM gw_items WHERE id in (?)";
  /**
   * The counterpart of UPDATE_USER_ITEM_USAGE_STM. greatest(0, ...) keeps both counters from going
   * below zero when the subtracted size is larger than what is stored. Example: storage_use 100
   * with 250 bound becomes 0, not -150, and a num_of_items of 0 stays 0.
   */
  public static final String UPDATE_USER_ITEM_USAGE_DELETE_STM = "UPDATE gw_users_usage SET storage_use = greatest(0,storage_use - ?), num_of_items = greatest(0,num_of_items - 1) WHERE username = ?";
  
  /**
   * Returns 38 columns in a fixed order that readers fetching by position depend on. The same list
   * is repeated in the other full user queries in this class, so a change here must be copied to
   * all of them. The two LEFT JOINs keep the user row even when the usage or metadata row is
   * missing, leaving those columns null.
   */
  public static final String GET_GW_USER_WITH_STORAGE_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
                                               "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
                                               "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
                                               "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
                                               "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.username = ?";
  /**
   * LOWER is applied only to the stored username, so the bound value must already be lower-case. A
   * stored JSmith matches a bound jsmith but not a bound JSmith.
   */
  public static final String GET_GW_USER_WITH_STORAGE_STM_CASE_INSENSITIVE = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
                                               "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
                                               "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
                                               "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
                                               "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE LOWER(a.username) = ?";
  
  /**
   * Can return several usernames, since nothing here requires an email to be unique.
   */
  public static final String GET_USERNAMES_EMAIL_STM = "SELECT username FROM gw_users WHERE email = ?";
  /**
   * Scopes the identity-provider name to one account and one provider. Parameters are account_id,
   * idp_user_name and provider, in that order.
   */
  public static final String GET_ORG_GW_USER_FOR_IDPUSERNAME_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE account_id = ? AND idp_user_name = ? AND provider = ?";
  /**
   * Uses account_id is null rather than = ? because a comparison with NULL is never true in SQL.
   * Binding null to the org variant would therefore match no row, so this variant covers users
   * that have no account.
   */
  public static final String GET_PUBLIC_GW_USER_FOR_IDPUSERNAME_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE account_id is null and idp_user_name = ? and provider = ?";
  /**
   * Returns 21 columns rather than the 38 of the full user queries, and it does not join
   * gw_users_usage, so there are no storage columns. It matches across all accounts, so one idp
   * name and provider can return several rows.
   */
  public static final String GET_GW_USERS_FOR_IDPUSERNAME_PROVIDER_STM = "SELECT a.username, email, organization, fullname, access, created," +
          "modified, account_id, role, provider, disabled, culture, " +
          "region, thumbnail, idp_user_name, level, link_id, user_type, account_admin_disabled, dp_status, cs_disabled FROM gw_users a " +
          "LEFT JOIN gw_users_metadata b ON a.username = b.username WHERE idp_user_name = ? AND provider = ?";
  /**
   * A match returns the username and a mismatch returns no row. The bound value is compared with
   * sha_password exactly as stored, because no hashing happens in the SQL.
   */
  public static final String VALIDATE_GW_USER_STM = "SELECT username FROM gw_users WHERE username = ? AND sha_password = ? ";
  /**
   * Same shape as VALIDATE_GW_USER_STM: an empty result means the bound value did not equal
   * security_answer as stored.
   */
  public static final String VALIDATE_GW_USER_SEC_ANSWER_STM = "SELECT username FROM gw_users WHERE username = ? AND security_answer = ? ";
  public static final String VALIDATE_GW_USER_SEC_QST_STM = "SELECT username FROM gw_users WHERE username = ? AND security_question_idx = ? ";
  /**
   * count(*) always yields exactly one row, with 0 when the user is absent, so callers must test
   * the number rather than whether a row exists.
   */
  public static final String GW_USER_EXISTENCE_CHECK_STM = "SELECT count(*) FROM gw_users WHERE username = ?";
  /**
   * As with the case-insensitive user lookup, only the column is lowered, so the bound name must
   * already be lower-case.
   */
  public static final String GW_USER_EXISTENCE_CHECK_CASE_INSENSITIVE_STM = "SELECT count(*) FROM gw_users WHERE LOWER(username) = ?";
  /**
   * Returns 1 only when pwd_exp is set and already in the past. A null pwd_exp, or a missing
   * security row, gives 0, so this query treats such a password as not expired.
   */
  public static final String GW_USER_PWD_EXP_STM = "SELECT count(*) FROM gw_users_security WHERE username = ? AND pwd_exp is not null AND pwd_exp < now()";
  /**
   * Returns no row when pwd_exp is null, unlike the count above, which still returns a row.
   */
  public static final String GW_GET_USER_PWD_EXP_STM = "SELECT pwd_exp FROM gw_users_security WHERE username = ? AND pwd_exp is not null";
  public static final String EMAIL_EXISTENCE_CHECK_STM = "SELECT count(*) FROM gw_users WHERE email = ?";
  /**
   * Reads the per-user salt stored beside sha_password; UPDATE_GW_USER_PWD_SALT_STM is what writes
   * it.
   */
  public static final String GET_GW_USER_PWD_SALT_STM = "SELECT pwd_salt from gw_users where username = ?";
  /**
   * Rewrites four columns in one statement, so each must be bound even when unchanged, and binding
   * null clears that column. Parameters are email, sha_password, organization and fullname, then
   * username.
   */
  public static final String UPDATE_GW_USER_STM = "UPDATE gw_users SET email = ?, sha_password = ?, organization = ?, fullname = ? WHERE username = ?";
  /**
   * Each single-column update in this run binds the new value first and the username second. For a
   * username with no row, the statement succeeds with an update count of 0 rather than failing.
   */
  public static final String UPDATE_GW_USER_EMAIL_STM = "UPDATE gw_users SET email = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_SHAPASSW_STM = "UPDATE gw_users SET sha_password = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_PWD_SALT_STM = "UPDATE gw_users SET pwd_salt = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_ORGANIZATION_STM = "UPDATE gw_users SET organization = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_FULLNAME_STM = "UPDATE gw_users SET fullname = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_ACCESS_STM = "UPDATE gw_users SET access = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_PFRD_VIEW_STM = "UPDATE gw_users SET preferred_view = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_CLNT_APPS_STM = "UPDATE gw_users SET client_apps = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_DEF_GRP_ID_STM = "UPDATE gw_users SET default_group_id = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_DESC_STM = "UPDATE gw_users SET description = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_THUMB_STM = "UPDATE gw_users SET thumbnail = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_TAGS_STM = "UPDATE gw_users SET tags = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_CULTURE_STM = "UPDATE gw_users SET culture = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_REGION_STM = "UPDATE gw_users SET region = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_QUOTA_STM = "UPDATE gw_users SET quota = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_MODIFIED_STM = "UPDATE gw_users SET modified = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_ACT_STM = "UPDATE gw_users SET account_id = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_ROLE_STM = "UPDATE gw_users SET role = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_PROVIDER_STM = "UPDATE gw_users SET provider = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_DISABLED_STM = "UPDATE gw_users SET disabled = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_SEC_Q_STM = "UPDATE gw_users SET security_question_idx = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_SEC_A_STM = "UPDATE gw_users SET security_answer = ? WHERE username = ?";
  /**
   * The increment happens in SQL, so a value of 3 becomes 4 without a prior read. The counter is
   * returned as the last column of the full user queries.
   */
  public static final String UPDATE_GW_USER_INCREMENT_SESSION_GEN_STM = "UPDATE gw_users SET session_generation = session_generation + 1 WHERE username = ?";
  public static final String UPDATE_GW_USER_FAV_GROUP_ID_STM = "UPDATE gw_users SET fav_group_id = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_LAST_LOGIN_STM = "UPDATE gw_users SET last_login = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_UNITS_STM = "UPDATE gw_users SET units = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_ACT_ADM_DISABLED_STM = "UPDATE gw_users SET account_admin_disabled = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_IDP_USERNAME_STM = "UPDATE gw_users SET idp_user_name = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_LEVEL_STM = "UPDATE gw_users SET level = ? WHERE username = ?";
  
  
  /**
   * These act on gw_users_metadata, so they change only users that have the row inserted by
   * INSERT_USER_METADATA_STM.
   */
  public static final String UPDATE_GW_USER_FIRST_NAME_STM = "UPDATE gw_users_metadata SET firstname = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_LAST_NAME_STM = "UPDATE gw_users_metadata SET lastname = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_USER_TYPE_STM = "UPDATE gw_users_metadata SET user_type = ? WHERE username = ?";  
  public static final String UPDATE_GW_USER_WAS_BOTH_STM = "UPDATE gw_users_metadata SET was_both = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_DP_STATUS_STM = "UPDATE gw_users_metadata SET dp_status = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_DP_DATE_STM = "UPDATE gw_users_metadata SET dp_date = ? WHERE username = ?";
  public static final String UPDATE_GW_USER_CS_DISABLED_STM = "UPDATE gw_users_metadata SET cs_disabled = ? WHERE username = ?";
  
  
  /**
   * Sets the expiry that GW_USER_PWD_EXP_STM and GW_GET_USER_PWD_EXP_STM read; binding null makes
   * both of them treat the password as not expiring.
   */
  public static final String UPDATE_GW_USER_SEC_PWD_EXP_STM = "UPDATE gw_users_security SET pwd_exp = ? WHERE username = ?";
  
  public static final String UPDATE_GW_USER_LINK_ID_STM = "UPDATE gw_users SET link_id = ? WHERE username = ?";
 
  /**
   * This text deletes from gw_users alone; the usage, metadata, security, membership and item rows
   * keyed by the username are not named here.
   */
  public static final String DELETE_USER_STM = "DELETE FROM gw_users WHERE username = ?";
  
  /**
   * Reads and writes the whole properties column. There is no partial update, so a writer replaces
   * every stored property at once.
   */
  public static final String GET_USER_PROPERTIES_STM = "SELECT properties from gw_users WHERE username = ?";
  public static final String SET_USER_PROPERTIES_STM = "UPDATE gw_users SET properties = ? WHERE username = ?";

  /**
   * Twenty-four columns but twenty-three placeholders: modified is now() in position 13. Parameter
   * 13 therefore binds account_id, and the last parameter, 23, binds auto_join.
   */
  public static final String CREATE_GROUP_STM = "INSERT INTO gw_groups (id, title, owner, description, snippet, tags, phone, thumbnail, access, " +
          "is_organization, is_invitationonly, featured_items_id, modified, account_id, sort_field, sort_order, is_view_only, is_fav, " +
          "is_opendata, provider, provider_group_name, read_only, capabilities, auto_join) " +
          "values (?,?,?,?,?,?,?,?,?,?,?,?,now(),?,?,?,?,?,?,?,?,?,?,?)";
  /**
   * Membership rows pair a group id with a username. is_admin marks group managers and is what
   * GET_GR_MEMBER_TYPE_STM returns.
   */
  public static final String ADD_GROUP_USERS_STM = "INSERT INTO gw_groups_users (group_id, username, is_admin) values (?,?,?)";
  public static final String UPDATE_GROUP_USERS_STM = "UPDATE gw_groups_users SET is_admin = ? WHERE group_id = ? AND username = ? ";
  public static final String GET_ORG_USERS_STM = "SELECT username FROM gw_users WHERE organization is not null AND username IN (?)";
  public static final String UPD_ORG_USERS_STM = "UPDATE gw_users SET organization = ? WHERE username IN (?)";
  public static final String REMOVE_GROUP_USERS_STM = "DELETE FROM gw_groups_users WHERE group_id = ? AND username = ?";
  /**
   * Counts join rows where the user belongs to a group that both shares the item and has matching
   * capabilities. Parameters are item id, username and a LIKE pattern, so wildcards such as % must
   * be part of the bound value. An item shared into two such groups counts 2, so test for a value
   * above zero rather than one equal to one.
   */
  public static final String HAS_GROUP_CAPABILITY =
    "SELECT count(1) " +
    "FROM gw_groups g " +
    "INNER JOIN gw_groups_users gu on g.id = gu.group_id " +
    "INNER JOIN gw_items_groups ig on g.id = ig.group_id " +
    "WHERE ig.item_id = ? " +
    "  AND gu.username =  ? " +
    "  AND g.capabilities like ? ";
  /**
   * Returns 27 group columns in a fixed order that the other full group queries repeat; keep them
   * in step when adding a column.
   */
  public static final String GET_GROUP_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, "+
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups g WHERE id = ?";
  /**
   * Titles are not keys in this text, so more than one group can come back.
   */
  public static final String GET_GROUP_BY_TITLE_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, "+
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups g WHERE title = ?";
  public static final String GET_USER_GROUP_IDS_STM = "SELECT group_id FROM gw_groups_users WHERE username = ?";
  /**
   * is_fav is not true keeps rows whose is_fav is false or null, whereas is_fav = false would drop
   * groups with a null flag. Groups are found through the user's membership rows, so groups the
   * user owns but has not joined are absent.
   */
  public static final String GET_USER_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, " +
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups_users gu, gw_groups g WHERE gu.username = ? AND gu.group_id = g.id AND g.is_fav is not true";
  public static final String GET_USER_OWNED_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, "+
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups g WHERE owner = ? AND g.is_fav is not true";
  /**
   * Applies the same exclusion of favourite groups as GET_USER_OWNED_GROUPS_STM, so this count
   * matches that list.
   */
  public static final String GET_NUM_USR_OWNED_GROUPS_STM = "SELECT count(1) FROM gw_groups g WHERE owner = ? AND g.is_fav is not true";
  /**
   * Unlike the owned-groups queries, this check has no is_fav filter, so a favourite group's title
   * also counts as taken.
   */
  public static final String CHECK_USER_GROUP_TITLE_EXISTENCE_STM = "SELECT count(*) FROM gw_groups WHERE owner = ? AND title = ?";
  public static final String GET_GROUP_USERS_STM = "SELECT username, is_admin FROM gw_groups_users WHERE group_id = ?";
  /**
   * Each optional filter is written 1=? OR condition: binding 1 makes the clause true and skips
   * the filter, while binding 0 leaves the condition to decide. Parameters are group_id then four
   * flag/value pairs, nine in all. Example: admins who joined on or after a date bind group, 0,
   * true, 0, date, 1, any, 1, any. The like pattern must carry its own % wildcards.
   */
  public static final String GET_GROUP_USER_LIST_STM = "SELECT gu.username, is_admin, joined, fullname, u.thumbnail FROM gw_groups_users gu INNER JOIN gw_users u on gu.username = u.username " +
                                                       "WHERE group_id = ? AND "+
                                                       "(1=? OR is_admin = ?) AND "+
                                                       "(1=? OR joined >= ?) AND "+
                                                       "(1=? OR joined <= ?) AND (1=? OR fullname like ?)";
  
  /**
   * Must be bound with the same nine values as GET_GROUP_USER_LIST_STM so the count describes the
   * same rows. In both queries the inner join to gw_users drops memberships whose user row is
   * gone.
   */
  public static final String GET_NUM_GROUP_USERS_STM = "SELECT count(*) FROM gw_groups_users gu INNER JOIN gw_users u on gu.username = u.username " +
                                                       "WHERE group_id = ? AND "+
                                                       "(1=? OR is_admin = ?) AND "+
                                                       "(1=? OR joined >= ?) AND "+
                                                       "(1=? OR joined <= ?) AND (1=? OR fullname like ?)";
  
  
  /**
   * No row means not a member; a row carries the member's is_admin value.
   */
  public static final String GET_GR_MEMBER_TYPE_STM = "SELECT is_admin FROM gw_groups_users WHERE group_id = ? AND username = ?";
  /**
   * Returns one row either way, with 0 or 1 for a primary-key match.
   */
  public static final String CHECK_GROUP_EXISTENCE_STM = "SELECT count(*) FROM gw_groups WHERE id = ?";
  public static final String GET_ALL_GROUPS_PROVIDER_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, " +
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups g where provider = ?";
  
  /**
   * The provider is fixed to the literal enterprise. Parameters are username then account_id, and
   * favourite groups are excluded as in GET_USER_GROUPS_STM.
   */
  public static final String GET_USER_ENTERPRISE_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, "+
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups_users gu, gw_groups g WHERE g.provider = 'enterprise' AND gu.username = ? AND g.account_id = ? AND gu.group_id = g.id AND g.is_fav is not true";
  /**
   * Lists every enterprise group of an account, favourite ones included, since no is_fav filter
   * appears here.
   */
  public static final String GET_ACCOUNT_ENTERPRISE_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, "+
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, g.sort_field, g.sort_order, g.is_view_only, " +
          "g.is_fav, g.is_opendata, g.provider, g.provider_group_name, g.read_only, g.capabilities, g.category_schema, g.is_protected, g.auto_join " +
          " FROM gw_groups g WHERE g.provider = 'enterprise' AND g.account_id = ?";
  public static final String UPD_GROUP_STM = "UPDATE gw_groups SET title = ?, owner = ?, description = ?, snippet = ?, tags = ?, phone = ?, image_url = ?,  = ?, " +
          "is_organization = ?, featured_items_id = ? WHERE id = ?";

  public static final String UPD_GROUP_IS_PROTECTED_STM = "UPDATE gw_groups SET is_protected = ? WHERE id = ?";
  
  public static final String UPD_GROUP_TITLE_STM = "UPDATE gw_groups SET title = ? WHERE id = ?";
  public static final String UPD_GROUP_OWNER_STM = "UPDATE gw_groups SET owner = ? WHERE id = ?";
  public static final String UPD_GROUP_DESCRIPTION_STM = "UPDATE gw_groups SET description = ? WHERE id = ?";
  public static final String UPD_GROUP_SNIPPET_STM = "UPDATE gw_groups SET snippet = ? WHERE id = ?";
  public static final String UPD_GROUP_TAGS_STM = "UPDATE gw_groups SET tags = ? WHERE id = ?";
  public static final String UPD_GROUP_PHONE_STM = "UPDATE gw_groups SET phone = ? WHERE id = ?";
  public static final String UPD_GROUP_THUMBNAIL_STM = "UPDATE gw_groups SET thumbnail = ? WHERE id = ?";
  public static final String UPD_GROUP_ACCESS_STM = "UPDATE gw_groups SET access = ? WHERE id = ?";
  public static final String UPD_GROUP_ISINVITATIONONLY_STM = "UPDATE gw_groups SET is_invitationonly = ? WHERE id = ?";
  public static final String UPD_GROUP_ISORGANIZATION_STM = "UPDATE gw_groups SET is_organization = ? WHERE id = ?";
  /**
   * Changes the primary id: the first parameter is the new id and the second the current one. Only
   * gw_groups is touched by this text, so membership, item-sharing and application rows keyed by
   * the old group_id are not rewritten by it.
   */
  public static final String UPD_GROUP_GROUPNAME_STM = "UPDATE gw_groups SET id = ? WHERE id = ?";
  public static final String UPD_GROUP_FEATITMSID_STM = "UPDATE gw_groups SET featured_items_id = ? WHERE id = ?";
  public static final String UPD_GROUP_MODIFIED_STM = "UPDATE gw_groups SET modified = ? WHERE id = ?";
  public static final String UPD_GROUP_ACT_STM = "UPDATE gw_groups SET account_id = ? WHERE id = ?";
  public static final String UPD_GROUP_SRTORD_STM = "UPDATE gw_groups SET sort_order = ? WHERE id = ?";
  public static final String UPD_GROUP_SRTFLD_STM = "UPDATE gw_groups SET sort_field = ? WHERE id = ?";
  public static final String UPD_GROUP_VWONLY_STM = "UPDATE gw_groups SET is_view_only = ? WHERE id = ?";
  public static final String UPD_GROUP_IS_FAV_STM = "UPDATE gw_groups SET is_fav = ? WHERE id = ?";
  public static final String UPD_GROUP_IS_OPENDATA_STM = "UPDATE gw_groups SET is_opendata = ? WHERE id = ?";
  public static final String UPD_GROUP_PROVIDER_STM = "UPDATE gw_groups SET provider = ? WHERE id = ?";
  public static final String UPD_GROUP_PROVIDERGRPNAME_STM = "UPDATE gw_groups SET provider_group_name = ? WHERE id = ?";
  public static final String UPD_GROUP_ISREADONLY_STM = "UPDATE gw_groups SET read_only = ? WHERE id = ?";
  public static final String UPD_GROUP_AUTOJOIN_STM = "UPDATE gw_groups SET auto_join = ? WHERE id = ?";
  /**
   * Deletes only the gw_groups row; the group's membership and item links are not named in this
   * statement.
   */
  public static final String DEL_GROUP_STM = "DELETE FROM gw_groups WHERE id = ?";
  
  
  
  /**
   * Records one application per group and username, with created left to the table;
   * DEL_GROUP_APP_STM removes it by the same pair.
   */
  public static final String CREATE_GROUP_APP_STM = "INSERT INTO gw_groups_applications (group_id, username) values (?,?)";
  /**
   * Newest applications come first. The comma join with gw_users supplies fullname and drops any
   * application whose username has no user row.
   */
  public static final String GET_GROUP_APPS_STM = "SELECT group_id, a.username, a.created, b.fullname FROM gw_groups_applications a, gw_users b "+
                                                   "WHERE a.username = b.username AND group_id = ? order by created desc";
  public static final String GET_GROUP_APP_STM = "SELECT group_id, a.username, a.created, b.fullname FROM gw_groups_applications a, gw_users b "+
                                                  "WHERE a.username = b.username AND group_id = ? AND a.username = ?";
  /**
   * Counts applications straight from the table without the join, so it can exceed the number of
   * rows GET_GROUP_APPS_STM returns when an applicant's user row is missing.
   */
  public static final String GET_GROUP_NUM_APP_STM = "SELECT count(*) FROM gw_groups_applications WHERE group_id = ?";
  public static final String DEL_GROUP_APP_STM = "DELETE FROM gw_groups_applications WHERE group_id = ? AND username = ?";
  
  
  /**
   * Eight columns bound one to one; unlike CREATE_ITEM_STM, modified and origin are not set here.
   */
  public static final String CREATE_ITEM_GWIMPL_STM = "INSERT INTO gw_items (id, item, item_type, owner, owner_folder, access, item_size, account_id) values (?,?,?,?,?,?,?,?)";
  /**
   * Returns 26 item columns in a fixed order that the other full item queries reuse, some with
   * extra columns after them; positional readers must account for those extras only where they
   * appear.
   */
  public static final String GET_ITEM_GWIMPL_STM    = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, i.item_size, i.num_comments, " +
          "i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected, i.is_implicitly_listed, i.parent_listing_id, " +
          "i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, i.iteminfo_type, i.origin, i.categories, i.listing_published_date " +
          " FROM gw_items i WHERE id = ?";
  /**
   * Binds owner, owner_folder and access, then the id. Each of the three is overwritten, so
   * unchanged values must be bound again.
   */
  public static final String UPD_ITEM_STM = "UPDATE gw_items SET owner = ?, owner_folder = ?, access = ? WHERE id = ?";
  /**
   * Each single-column item update binds the new value first and the item id second; an unknown id
   * updates zero rows.
   */
  public static final String UPD_ITEM_OWNER_STM = "UPDATE gw_items SET owner = ? WHERE id = ?";
  public static final String UPD_ITEM_OWNERFOLDER_STM = "UPDATE gw_items SET owner_folder = ? WHERE id = ?";
  public static final String UPD_ITEM_ACCESS_STM = "UPDATE gw_items SET access = ? WHERE id = ?";
  public static final String UPD_ITEM_CREATED_STM = "UPDATE gw_items SET created = ? WHERE id = ?";
  public static final String UPD_ITEM_NUM_CMNTS_STM = "UPDATE gw_items SET num_comments = ? WHERE id = ?";
  public static final String UPD_ITEM_NUM_RTGS_STM = "UPDATE gw_items SET num_ratings = ? WHERE id = ?";
  public static final String UPD_ITEM_AVG_RTG_STM = "UPDATE gw_items SET avg_rating = ? WHERE id = ?";
  public static final String UPD_ITEM_SIZE_STM = "UPDATE gw_items SET item_size = ? WHERE id = ?";
  public static final String UPD_ITEM_RES_SIZE_STM = "UPDATE gw_items SET item_res_size = ? WHERE id = ?";
  public static final String UPD_ITEM_MODIFIED_STM = "UPDATE gw_items SET modified = ? WHERE id = ?";
  public static final String UPD_ITEM_ACT_STM = "UPDATE gw_items SET account_id = ? WHERE id = ?";
  public static final String UPD_ITEM_ITEM_STM = "UPDATE gw_items SET item = ? WHERE id = ?";
  public static final String UPD_ITEM_IS_LISTED_STM = "UPDATE gw_items SET is_listed = ? WHERE id = ?";
  public static final String UPD_ITEM_IS_PROTECTED_STM = "UPDATE gw_items SET is_protected = ? WHERE id = ?";
  public static final String UPD_ITEM_IS_IMPLICITLY_LISTED_STM = "UPDATE gw_items SET is_implicitly_listed = ? WHERE id = ?";
  public static final String UPD_ITEM_PARENT_LISTING_ID_STM = "UPDATE gw_items SET parent_listing_id = ? WHERE id = ?";
  public static final String UPD_ITEM_PARENT_ENTITLEMENT_STM = "UPDATE gw_items SET parent_entitlement = ? WHERE id = ?";
  public static final String UPD_ITEM_ONLY_DATA_LICENSED_STM = "UPDATE gw_items SET only_data_licensed = ? WHERE id = ?";
  public static final String UPD_ITEM_ORIGIN_STM = "UPDATE gw_items SET origin = ? WHERE id = ?";
  public static final String UPD_ITEM_RESERVED_TYPE_KEYWORDS_STM ="UPDATE gw_items SET reserved_type_keywords = ? WHERE id = ?";
  public static final String UPD_ITEM_LISTING_PUBLISHED_DATE_STM ="UPDATE gw_items SET listing_published_date = ? WHERE id = ?";
  public static final String UPD_ITEM_ITEMINFO_TYPE_STM ="UPDATE gw_items SET iteminfo_type = ? WHERE id = ?";

  
  
  
  
  /**
   * Five columns and five placeholders. item_id identifies the status row, so updates and deletes
   * key on it.
   */
  public static final String CREATE_ITEM_STATUS_STM = "INSERT INTO gw_items_status (item_id, status, message, filename, upload_id) values (?,?,?,?,?)";
  /**
   * Parameter order differs from the insert: status, message, filename and upload_id come first,
   * then item_id last.
   */
  public static final String UPD_ITEM_STATUS_STM = "UPDATE gw_items_status SET status = ?, message = ?, filename =? , upload_id =? WHERE item_id = ?";
  public static final String DELETE_ITEM_STATUS_STM = "DELETE FROM gw_items_status WHERE item_id = ?";
  /**
   * Removes every status row created before the bound time. Rows created exactly at that time
   * stay, since the comparison is strict.
   */
  public static final String PURGE_OLD_ITEM_STATUS_STM = "DELETE FROM gw_items_status WHERE created < ?";
  
  /**
   * Adds the bound count to the stored num_views inside SQL, so several views can be applied at
   * once: 10 stored plus 3 bound gives 13.
   */
  public static final String INC_ITEM_VIEWS_STM = "UPDATE gw_items SET num_views = num_views + ? WHERE id = ?";
  
  public static final String GET_ITEM_GROUPS_IDS_STM = "SELECT group_id FROM gw_items_groups WHERE item_id = ?";
  /**
   * Returns the per-group categories stored on the link row, which UPD_GRP_ITEM_CATEGORIES_STM
   * writes.
   */
  public static final String GET_ITEM_GROUPS_BY_ITEM_STM = "SELECT group_id, added, categories FROM gw_items_groups WHERE item_id = ?";
  /**
   * Uses a shorter group column list of 17 than the full group queries; the sort, favourite and
   * provider columns are absent.
   */
  public static final String GET_ITEM_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, " +
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, " +
          "g.is_opendata, g.capabilities FROM gw_items_groups a, gw_groups g WHERE a.group_id = g.id AND a.item_id = ?";
  /**
   * Filters on the literal public access value. GET_ITEM_PUBLIC_GROUP_IDS_STM applies the same
   * filter but returns ids only.
   */
  public static final String GET_ITEM_PUBLIC_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, " +
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, " +
          "g.is_opendata, g.capabilities FROM gw_items_groups a, gw_groups g WHERE a.group_id = g.id AND g.access = 'public' AND a.item_id = ?";
  public static final String GET_ITEM_PUBLIC_GROUP_IDS_STM = "SELECT g.id FROM gw_items_groups a, gw_groups g WHERE a.group_id = g.id AND g.access = 'public' AND a.item_id = ?";
  /**
   * The username test sits in the LEFT JOIN's ON clause, not in WHERE, so every group sharing the
   * item appears even when the user is not a member, with b.is_admin null in that case. Moving the
   * test into WHERE would drop those groups. Parameters are username first, then item id.
   */
  public static final String GET_ITEM_USER_GROUPS_STM = "SELECT g.id, g.title, g.owner, g.description, g.snippet, g.tags, g.phone, g.thumbnail, g.access, " +
          "g.is_organization, g.is_invitationonly, g.created, g.featured_items_id, g.modified, g.account_id, b.is_admin, " +
          "g.is_opendata, g.capabilities FROM gw_items_groups a LEFT JOIN gw_groups_users b ON (a.group_id = b.group_id AND "+
          "b.username = ?) JOIN gw_groups g ON (a.group_id = g.id) WHERE a.item_id = ?";
  
  
  /**
   * Limits the item's groups to one account; parameters are item id, then account_id.
   */
  public static final String GET_ITEM_ORG_GROUPS_STM = "select g.id, g.title, g.owner from gw_groups g, gw_items_groups ig where g.id = ig.group_id and ig.item_id = ? and g.account_id = ?";
   
  /**
   * Returns the 26 item columns plus ig.categories at position 27 and total_size at 28. Position
   * 25 is the item's own categories, so two columns share that label. $types is text, not a
   * placeholder, and must be replaced before preparing. The flag before it skips the type filter
   * when bound 1, but the replaced list still has to be valid SQL.
   */
  public static final String GET_GROUP_ITEMS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, i.item_size, " +
          "i.num_comments, i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected, i.is_implicitly_listed, " +
          "i.parent_listing_id, i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, " +
          "i.iteminfo_type, i.origin, i.categories, i.listing_published_date , ig.categories, (item_size + item_res_size) as total_size "+
          "FROM gw_items_groups AS ig, gw_items AS i WHERE ig.group_id = ? AND ig.item_id = i.id AND (1=? OR iteminfo_type in ($types))";
  
  /**
   * Parameters in order: group id, type flag (plus whatever $types becomes), a username, an
   * account flag, account_id, then an access flag. The account flag uses 1=? AND, so 1 enables the
   * account clause, while the access flag uses 1=? OR, so 1 lifts the account-access limit.
   * Example: another owner's private item in the bound account shows with flags 1 and 1, but not
   * with 1 and 0.
   */
  public static final String GET_GROUP_ITEMS_WO_MBR_ACESS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, i.item_size, " +
                                                                "i.num_comments, i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected, i.is_implicitly_listed, " +
                                                                "i.parent_listing_id, i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, " +
                                                                "i.iteminfo_type, i.origin, i.categories, i.listing_published_date , ig.categories, (item_size + item_res_size) as total_size "+
                                                        "FROM   gw_items_groups AS ig, gw_items AS i " +
                                                        "WHERE ig.group_id = ? " +
                                                          "AND ig.item_id = i.id " +
                                                          "AND (1=? OR iteminfo_type in ($types)) " +
                                                        "AND " +
                                                        "( " +
                                                          "i.access = 'public' " +
                                                          "OR i.owner=? " +
                                                          "OR " +
                                                          "(" +
                                                                "(1=? AND i.account_id =?) " +
                                                            "AND " +
                                                                "(1=? OR i.access='account')" +
                                                          ")" +
                                                        ") ";
  
  
  
  /**
   * Counts the same rows as GET_GROUP_ITEMS_STM and is bound the same way, though it uses an
   * explicit inner join instead of a comma join.
   */
  public static final String GET_NUM_GROUP_ITEMS_STM = "SELECT count(*) as num FROM gw_items_groups AS ig INNER JOIN gw_items i on ig.item_id = i.id WHERE ig.group_id = ? AND (1=? OR iteminfo_type in ($types))";
  
  /**
   * Must receive the same parameters, in the same order, as GET_GROUP_ITEMS_WO_MBR_ACESS_STM for
   * the count to match its rows.
   */
  public static final String GET_NUM_GROUP_ITEMS_WO_MBR_ACESS_STM = "SELECT count(*) as num FROM  gw_items_groups AS ig, gw_items AS i " +
                                                                    "WHERE ig.group_id = ? " +
                                                                      "AND ig.item_id = i.id " +
                                                                      "AND (1=? OR iteminfo_type in ($types)) " +
                                                                    "AND " +
                                                                    "( " +
                                                                    "i.access = 'public' " +
                                                                    "OR i.owner=? " +
                                                                    "OR " +
                                                                    "(" +
                                                                        "(1=? AND i.account_id =?) " +
                                                                      "AND " +
                                                                        "(1=? OR i.access='account')" +
                                                                    ")" +
                                                                   ")";
  
  
  /**
   * Returns the 26 item columns without total_size or the group's categories, unlike
   * GET_GROUP_ITEMS_STM.
   */
  public static final String GET_GROUP_PUBLICITEMS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, i.item_size, i.num_comments, " +
          "i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected, i.is_implicitly_listed, i.parent_listing_id, " +
          "i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, i.iteminfo_type, " +
          "i.origin, i.categories, i.listing_published_date " + 
          " FROM gw_items_groups AS ig, gw_items AS i WHERE ig.group_id = ? AND ig.item_id = i.id AND i.access = 'public'";
  
  
  /**
   * Counts the same public items that GET_GROUP_PUBLICITEMS_STM lists, with the group id as its
   * only parameter.
   */
  public static final String GET_NUM_GROUP_PUBLICITEMS_STM = "SELECT count(*) as num FROM gw_items_groups AS ig, gw_items AS i WHERE ig.group_id = ? AND ig.item_id = i.id AND i.access = 'public' ";
  
  
  /**
   * added is stamped by now(); parameters are item id then group id, the same order
   * REMOVE_ITEM_GROUPS_STM uses.
   */
  public static final String ADD_ITEM_GROUPS_STM = "INSERT INTO gw_items_groups (item_id, group_id, added) values (?,?,now())";
  public static final String REMOVE_ITEM_GROUPS_STM = "DELETE FROM gw_items_groups WHERE item_id = ? AND group_id = ?";
  /**
   * Parameters are group id then owner; this lists exactly the links that
   * REMOVE_USER_GROUP_ITEMS_STM deletes.
   */
  public static final String GET_USER_GROUP_ITEMS_STM = "SELECT ig.item_id FROM gw_items_groups ig, gw_items i WHERE ig.item_id = i.id AND ig.group_id = ? AND i.owner = ?";
  public static final String REMOVE_USER_GROUP_ITEMS_ORIG_STM = "DELETE FROM gw_items_groups ig WHERE group_id = ? AND item_id IN (?)";
  /**
   * Uses MySQL's multi-table DELETE form, which names the alias to delete from, so only
   * gw_items_groups rows are removed and the joined gw_items rows stay. Bind group id, then owner.
   */
  public static final String REMOVE_USER_GROUP_ITEMS_STM = "DELETE ig FROM gw_items_groups AS ig INNER JOIN gw_items AS i ON ig.item_id = i.id WHERE ig.group_id = ? AND i.owner = ?";
  
  /**
   * Parameters are username, item id, username, item id. UNION joins the two counts and drops
   * duplicate rows, so equal counts such as 0 and 0 give one row while 2 and 0 give two rows. A
   * reader therefore has to look at every row returned, not just the first.
   */
  public static final String CHECK_ITEM_ACCESS_STM = "SELECT count(ig.item_id) FROM gw_items_groups AS ig, gw_groups_users AS gu "+
                                                      "WHERE gu.username = ? AND ig.group_id = gu.group_id AND ig.item_id = ? UNION " +
                                                      "SELECT count(iu.item_id) FROM gw_item_users iu WHERE iu.username = ? AND iu.item_id = ?";

  
  
  /**
   * Parameters: owner, root flag, folder flag, folder, type flag; each flag is 1=? OR, so 1 turns
   * its condition off. For root items only, bind 0, 1, any; for one folder, bind 1, 0, the folder
   * id; for every folder, bind 1, 1, any. Binding 0 to both flags asks for a folder that is null
   * and equal to a value at once, which matches nothing.
   */
  public static final String GET_USER_ITEMS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, " +
          "i.item_size, i.num_comments, i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected," +
          " i.is_implicitly_listed, i.parent_listing_id, i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, " +
          "i.iteminfo_type, i.origin, i.categories, i.listing_published_date , (item_size + item_res_size) as total_size "+
          "FROM gw_items i WHERE owner = ? AND (1=? OR owner_folder IS null) AND (1=? OR owner_folder = ?) AND (1=? OR iteminfo_type in ($types))";
  /**
   * Returns every item of the owner, whatever its folder or type, without total_size.
   */
  public static final String GET_ALL_USER_ITEMS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, " +
          "i.item_size, i.num_comments, i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected," +
          " i.is_implicitly_listed, i.parent_listing_id, i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, " +
          "i.iteminfo_type, i.origin, i.categories, i.listing_published_date " + 
          " FROM gw_items i WHERE owner = ?";
  /**
   * Returns only the ids of the owner's items, with no folder or type filter.
   */
  public static final String GET_ALL_USER_ITEM_IDS_STM = "SELECT id FROM gw_items WHERE owner = ?";
  public static final String GET_NUM_USER_ITEMS_STM = "SELECT count(1) FROM gw_items WHERE owner = ?";
  /**
   * Bound exactly like GET_USER_ITEMS_STM, starting with the owner, so the count matches that
   * list.
   */
  public static final String GET_NUM_USER_ITEMS_FOLDER_STM = "SELECT count(1) FROM gw_items WHERE owner = ? AND (1=? OR owner_folder IS null) AND (1=? OR owner_folder = ?) AND (1=? OR iteminfo_type in ($types))";
  /**
   * Parameters: account_id, keyword flag, LIKE pattern, type flag. The pattern needs its own %
   * wildcards to match inside reserved_type_keywords, as in %word%.
   */
  public static final String GET_ACCOUNT_ITEMS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, "+
                                                     "i.item_size, i.num_comments, i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected, "+
                                                     "i.is_implicitly_listed, i.parent_listing_id, i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, i.iteminfo_type, " +
                                                     "i.origin, i.categories, i.listing_published_date , (item_size + item_res_size) as total_size "+
                                                     " FROM gw_items i WHERE account_id = ? AND (1=? OR reserved_type_keywords LIKE ?) AND (1=? OR iteminfo_type in ($types))";
  /**
   * Counts what GET_ACCOUNT_ITEMS_STM lists and is bound the same way.
   */
  public static final String GET_NUM_ACCOUNT_ITEMS_STM = "SELECT COUNT(1)  FROM gw_items WHERE account_id = ? AND (1=? OR reserved_type_keywords LIKE ?) AND (1=? OR iteminfo_type in ($types))";

  /**
   * Compares item names case-insensitively by lowering both sides. owner_folder = ? never matches
   * a null folder, which is why the root folder needs CHECK_USER_ITEM_EXISTENCE_FOLDER_NULL_STM.
   */
  public static final String CHECK_USER_ITEM_EXISTENCE_STM = "SELECT id FROM gw_items WHERE owner = ? AND owner_folder = ? AND lower(item) = lower(?)";
  public static final String CHECK_USER_ITEM_EXISTENCE_FOLDER_NULL_STM = "SELECT id FROM gw_items WHERE owner = ? AND owner_folder IS null AND lower(item) = lower(?)";
  public static final String CHECK_ITEM_EXISTENCE_STM = "SELECT count(*) FROM gw_items WHERE id = ?";
  
  /**
   * Folders come back sorted by title; only these three columns are kept for a folder.
   */
  public static final String GET_USER_FOLDERS_STM = "SELECT folder_id, title, created FROM gw_users_folders WHERE username = ? ORDER BY title";
  public static final String CREATE_USER_FOLDER_STM = "INSERT INTO gw_users_folders (username, folder_id, title) values (?,?,?)";
  /**
   * Parameters are title, username, folder_id. Including the username in the key stops one user's
   * update from renaming another user's folder with the same id.
   */
  public static final String UPDATE_USER_FOLDER_STM = "UPDATE gw_users_folders SET title=? WHERE username=? AND folder_id=?";
  public static final String GET_USER_FOLDER_STM = "SELECT folder_id, title, created FROM gw_users_folders WHERE username = ? AND folder_id = ?";
  public static final String GET_USER_FOLDER_BY_TITLE_STM = "SELECT folder_id, title, created FROM gw_users_folders WHERE username = ? AND title = ?";
  public static final String DEL_USER_FOLDER_STM = "DELETE FROM gw_users_folders WHERE username = ? AND folder_id = ?";
  /**
   * The folder existence checks use the same username scoping as the folder reads, so folder ids
   * and titles are unique only per user as far as these queries see.
   */
  public static final String CHECK_USER_FOLDER_EXISTENCE_STM = "SELECT count(*) FROM gw_users_folders WHERE username = ? AND folder_id = ?";
  public static final String CHECK_USER_FOLDER_TITLE_EXISTENCE_STM = "SELECT count(*) FROM gw_users_folders WHERE username = ? AND title = ?";
  
  /**
   * Five columns and five placeholders. created is not in the list, and GET_NOTIF_STM reads it
   * back.
   */
  public static final String CREATE_NOTIF_STM = "INSERT INTO gw_notifications (id, type, target, target_type, data) values (?,?,?,?,?)";
  /**
   * Has no literal initializer, so it is assigned in the static initializer and is not a
   * compile-time constant.
   */
  public static final String GET_USER_NOTIFS_STM;
  public static final String GET_NOTIF_STM = "SELECT id, type, target, target_type, data, created  FROM gw_notifications WHERE id = ?";
  public static final String DEL_NOTIF_STM = "DELETE FROM gw_notifications WHERE id = ?";
  public static final String UPDATE_NOTIF_STM = "UPDATE gw_notifications SET data=? WHERE id=?";
  /**
   * Built in the static initializer from decoded text and GWNotificationTargetType.user, like
   * GET_USER_NOTIFS_STM.
   */
  public static final String DEL_USER_NOTIFS_STM;
  
  /**
   * Invitations are keyed by the invited username and the group id; fromusername records the
   * sender.
   */
  public static final String CREATE_USER_INVITE_STM = "INSERT INTO gw_users_invitations (username, group_id, fromusername) values (?,?,?)";
  /**
   * Newest invitations come first.
   */
  public static final String GET_USER_INVITES_STM = "SELECT group_id, username, fromusername, created FROM gw_users_invitations WHERE username = ? order by created desc";
  public static final String GET_USER_INVITE_STM = "SELECT group_id, username, fromusername, created FROM gw_users_invitations WHERE username = ? AND group_id = ?";
  public static final String GET_USER_NUM_INVITE_STM = "SELECT count(*) FROM gw_users_invitations WHERE username = ?";
  public static final String DEL_USER_INVITE_STM = "DELETE FROM gw_users_invitations WHERE username = ? AND group_id = ?";
  
  /**
   * parent_comment_id holds the parent for a reply; the read queries below treat a null parent as
   * a top-level comment.
   */
  public static final String CREATE_CMNT_STM = "INSERT INTO gw_comments (id, item_id, owner, comment, parent_comment_id) values (?,?,?,?,?)";
  public static final String DEL_CMNT_STM = "DELETE FROM gw_comments WHERE id = ?";
  /**
   * Sets comment, num_replies and latest_reply together, so the reply counters must be bound again
   * even when only the text changes.
   */
  public static final String UPDATE_CMNT_STM = "UPDATE gw_comments SET comment = ?, num_replies = ?, latest_reply = ? WHERE id = ?";
  /**
   * Parameters: item id, all flag, reply flag, parent id, top-level flag. Bind 1 as the all flag
   * for every comment, 0, 1, c1, 0 for replies to c1, and 0, 0, any, 1 for top-level comments.
   * latest_reply falls back to created when no reply exists, while real_latest_reply keeps the
   * raw, possibly null, value.
   */
  public static final String GET_ITEM_CMNTS_STM = "SELECT id, item_id, owner, created, comment, parent_comment_id, num_replies,"+
                                                  " latest_reply as real_latest_reply, coalesce(latest_reply, created) as latest_reply FROM gw_comments "+
                                                   "WHERE item_id = ? AND "+
                                                   "( "+
                                                   "1=? OR (1=? and parent_comment_id = ?) OR (1=? and parent_comment_id is null) "+
                                                   ")";
  public static final String GET_CMNT_STM = "SELECT id, item_id, owner, created, comment, parent_comment_id, num_replies, latest_reply from gw_comments WHERE id = ?";
  
  /**
   * Recomputes one comment's reply counters from its replies. Parameters are the parent id twice
   * and then the comment id, normally the same id three times. Each subquery is wrapped in a
   * derived table because MySQL rejects a subquery that reads the table being updated unless it is
   * materialized this way. Replies at 10:00 and 11:00 give num_replies 2 and latest_reply 11:00;
   * no replies give 0 and null.
   */
  public static final String UPDATE_CMNT_NUM_LATEST_REPLY_STM = 
          "update gw_comments set" +
          "\tnum_replies = (select * from (select count(*) from gw_comments where parent_comment_id = ?) t1)," +
          "\tlatest_reply = (select * from (select max(created) from gw_comments where parent_comment_id = ?) t2)" +
          "where id = ?";
  
  /**
   * Bound like GET_ITEM_CMNTS_STM so the count covers the same comments.
   */
  public static final String GET_ITEM_NUM_CMNTS_STM = "SELECT count(*) FROM gw_comments WHERE item_id = ? AND ("+
                                                      " 1=? OR (1=? and parent_comment_id = ?) OR (1=? and parent_comment_id is null) )";
  /**
   * Returns one row per comment, so an owner who commented twice appears twice.
   */
  public static final String GET_ITEM_COMMENTERS_STM = "SELECT owner FROM gw_comments WHERE item_id = ?";
  
  /**
   * UNION removes duplicates, so the item's owner and each commenter on the thread appear once.
   * Parameters are the item id, then the comment id twice, covering the thread's own comment and
   * its replies.
   */
  public static final String GET_ITEM_THREAD_COMMENTERS_STM =
          "  SELECT owner from gw_items where id = ?  " +
          "  UNION  "+
          "  SELECT owner from gw_comments where owner is not null and (id = ? or parent_comment_id = ?)";
  
  /**
   * Four columns and four placeholders; created is not bound.
   */
  public static final String CREATE_RTG_STM = "INSERT INTO gw_ratings (id, item_id, owner, rating) values (?,?,?,?)";
  public static final String DEL_RTG_STM = "DELETE FROM gw_ratings WHERE id = ?";
  public static final String GET_ITEM_USER_RTG_STM = "SELECT id, item_id, owner, created, rating FROM gw_ratings WHERE item_id = ? and owner = ?";
  /**
   * avg over no rows yields a single null, not zero.
   */
  public static final String GET_ITEM_AVG_RTG_STM = "SELECT avg(rating) FROM gw_ratings WHERE item_id = ?";
  public static final String GET_ITEM_RTGS_STM = "SELECT id, item_id, owner, created, rating FROM gw_ratings WHERE item_id = ?";
  /**
   * count(0) counts rows, the same as count(*).
   */
  public static final String GET_ITEM_NUM_RTGS_STM = "SELECT count(0) FROM gw_ratings WHERE item_id = ?";
  
  public static final String GET_ITEM_STATUS_STM = "SELECT item_id, status, message, filename, upload_id FROM gw_items_status WHERE item_id = ?";
  
  /**
   * Relationships run from origin to destination and are typed by reltype; five columns and five
   * placeholders.
   */
  public static final String CREATE_REL_STM = "INSERT INTO gw_relationships (id, owner, origin, destination, reltype) values (?,?,?,?,?)";
  public static final String DEL_REL_STM = "DELETE FROM gw_relationships WHERE id = ?";
  public static final String GET_USER_ORIG_ITEM_RELS_STM = "SELECT id, owner, created, origin, destination, reltype FROM gw_relationships WHERE origin = ? and reltype = ?";
  public static final String GET_ALL_USER_ORIG_ITEM_RELS_STM = "SELECT id, owner, created, origin, destination, reltype FROM gw_relationships WHERE origin = ?";
  public static final String GET_USER_DEST_ITEM_RELS_STM = "SELECT id, owner, created, origin, destination, reltype FROM gw_relationships WHERE destination = ? and reltype = ?";
  public static final String GET_ALL_USER_DEST_ITEM_RELS_STM = "SELECT id, owner, created, origin, destination, reltype FROM gw_relationships WHERE destination = ?";
  /**
   * Requires all four of owner, origin, destination and reltype, so it finds at most the exact
   * relationship asked for.
   */
  public static final String GET_USER_REL_STM = "SELECT id, owner, created, origin, destination, reltype FROM gw_relationships WHERE owner = ? and origin = ? and destination = ? and reltype = ?";
  public static final String GET_USER_RELS_STM = "SELECT id, owner, created, origin, destination, reltype FROM gw_relationships WHERE owner = ?";
  /**
   * Moves one relationship to a new owner: the new owner is bound first and the relationship id
   * second.
   */
  public static final String UPDATE_USER_RELS_OWNER_STM = "UPDATE gw_relationships SET owner = ? WHERE id = ?";
  
  /**
   * Returns 46 account columns. The by-url-key, by-host and by-subscription queries repeat this
   * list, so all four must change together.
   */
  public static final String GET_ACT_STM = "SELECT id, name, description, featured_groups_ids, quota, can_share_public, can_search_public, thumbnail, url_hostname, url_key, created, modified, access, "+
          "all_ssl, culture, region, credits, state, notes, type, exp_date, max_users, subscription_id, comments_enabled, max_token_expiration_minutes, use_std_query, can_signin_idp, can_signin_arcgis, "+
          "list_types, units, portal_properties, mfa_enabled, metadata_editable, metadata_formats, credit_assignments, update_user_profile_disabled, default_user_credit_assignment, max_users_per_level, "+
          "category_schema, allowed_origins, use_vector_basemaps, collab_config, datastore_level, hub_settings, companion_organizations, euei_enabled " +
          " FROM gw_accounts WHERE id = ?";
  public static final String GET_ACT_BY_URL_KEY_STM = "SELECT id, name, description, featured_groups_ids, quota, can_share_public, can_search_public, thumbnail, url_hostname, url_key, created, modified, access, "+
          "all_ssl, culture, region, credits, state, notes, type, exp_date, max_users, subscription_id, comments_enabled, max_token_expiration_minutes, use_std_query, can_signin_idp, can_signin_arcgis, "+
          "list_types, units, portal_properties, mfa_enabled, metadata_editable, metadata_formats, credit_assignments, update_user_profile_disabled, default_user_credit_assignment, max_users_per_level, "+
          "category_schema, allowed_origins, use_vector_basemaps, collab_config, datastore_level, hub_settings, companion_organizations, euei_enabled " +
          " FROM gw_accounts WHERE url_key = ?";
  public static final String GET_ACT_BY_URL_HOST_STM = "SELECT id, name, description, featured_groups_ids, quota, can_share_public, can_search_public, thumbnail, url_hostname, url_key, created, modified, access, "+
          "all_ssl, culture, region, credits, state, notes, type, exp_date, max_users, subscription_id, comments_enabled, max_token_expiration_minutes, use_std_query, can_signin_idp, can_signin_arcgis, "+
          "list_types, units, portal_properties, mfa_enabled, metadata_editable, metadata_formats, credit_assignments, update_user_profile_disabled, default_user_credit_assignment, max_users_per_level, "+
          "category_schema, allowed_origins, use_vector_basemaps, collab_config, datastore_level, hub_settings, companion_organizations, euei_enabled " +
          " FROM gw_accounts WHERE url_hostname = ?";
  public static final String GET_ACT_BY_SUBSCRIPTION_ID_STM = "SELECT id, name, description, featured_groups_ids, quota, can_share_public, can_search_public, thumbnail, url_hostname, url_key, created, modified, access, "+
          "all_ssl, culture, region, credits, state, notes, type, exp_date, max_users, subscription_id, comments_enabled, max_token_expiration_minutes, use_std_query, can_signin_idp, can_signin_arcgis, "+
          "list_types, units, portal_properties, mfa_enabled, metadata_editable, metadata_formats, credit_assignments, update_user_profile_disabled, default_user_credit_assignment, max_users_per_level, "+
          "category_schema, allowed_origins, use_vector_basemaps, collab_config, datastore_level, hub_settings, companion_organizations, euei_enabled " +
          " FROM gw_accounts WHERE subscription_id = ?";
  /**
   * Twenty-eight columns but twenty-seven placeholders: modified is now() in position 13.
   * Parameter 13 therefore binds state, and the last, 27, binds use_vector_basemaps.
   */
  public static final String CREATE_ACT_STM = "INSERT INTO gw_accounts (id, name, description, featured_groups_ids, quota, can_share_public, can_search_public, access, all_ssl, subscription_id, culture, region, modified, state, comments_enabled, "+
          "use_std_query, can_signin_idp, can_signin_arcgis, units, portal_properties, type, mfa_enabled, metadata_editable, metadata_formats, credit_assignments, max_users_per_level, url_key, use_vector_basemaps)" +
          " values (?,?,?,?,?,?,?,?,?,?,?,?,now(),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
 
  /**
   * Thirteen columns and thirteen placeholders, with id first; UPD_ACT_ALL_QUOTA_STM takes the
   * same values with id moved to the end.
   */
  public static final String CREATE_ACT_QUOTA_STM= "INSERT INTO gw_accounts_quotas (id, end_date, user_quota, bandwidth_max,bandwidth_quota,geocodes_max, geocodes_quota, tile_storage_max,tile_storage_quota, feature_storage_max, feature_storage_quota,file_storage_max,file_storage_quota) values (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  public static final String GET_ACT_QUOTA_STM = "SELECT id, end_date, user_quota, bandwidth_max,bandwidth_quota,geocodes_max, geocodes_quota, tile_storage_max,tile_storage_quota, feature_storage_max, feature_storage_quota,file_storage_max,file_storage_quota FROM gw_accounts_quotas WHERE id = ?";
  /**
   * Returns one row with a count; 0 means the url key is not used by any account.
   */
  public static final String URLKEY_EXISTENCE_CHECK_STM = "SELECT count(1) FROM gw_accounts WHERE url_key = ?";
  public static final String DEL_ACT_STM = "DELETE FROM gw_accounts WHERE id = ?";
  /**
   * Parameters are item_type then account_id; only id and item are returned.
   */
  public static final String GET_URL_ITEMS_FOR_ACCOUNT_STM = "SELECT id, item FROM gw_items WHERE item_type = ? AND account_id = ?";
  /**
   * Keeps only items whose item text matches one of two fixed LIKE patterns for hosted service
   * URLs. The patterns are literals, so no parameter changes them.
   */
  public static final String GET_HOSTED_SERVICE_ITEMS_FOR_ACCOUNT_STM = "SELECT id, item, owner FROM gw_items WHERE item_type = ? AND account_id = ? "+
                                                                         "AND (item LIKE 'http%services%.arcgis.com%' OR  item LIKE 'http%tiles%.arcgis.com%');";
  /**
   * Parameters are item_type, iteminfo_type and account_id; the keyword filter is a fixed literal
   * LIKE.
   */
  public static final String GET_HOSTED_OGC_SERVICE_ITEMS_FOR_ACCOUNT_STM = "SELECT id, item, owner, reserved_type_keywords FROM gw_items WHERE item_type = ? AND iteminfo_type= ? AND account_id = ? "+
          "AND reserved_type_keywords LIKE '%Hosted Service%';";

  //List of apis to be used to modify specific account properties - these modify the account table directly
  public static final String UPD_ACT_NAME_STM = "UPDATE gw_accounts SET name = ? WHERE id = ?";
  /**
   * Each account update binds the new value, then the account id; an unknown id updates zero rows.
   */
  public static final String UPD_ACT_DESC_STM = "UPDATE gw_accounts SET description = ? WHERE id = ?";
  public static final String UPD_ACT_FGS_STM = "UPDATE gw_accounts SET featured_groups_ids = ? WHERE id = ?";
  public static final String UPD_ACT_CSHP_STM = "UPDATE gw_accounts SET can_share_public = ? WHERE id = ?";
  public static final String UPD_ACT_CSRP_STM = "UPDATE gw_accounts SET can_search_public = ? WHERE id = ?";
  public static final String UPD_ACT_THUMB_STM = "UPDATE gw_accounts SET thumbnail = ? WHERE id = ?";
  public static final String UPD_ACT_URL_KEY_STM = "UPDATE gw_accounts SET url_key = ? WHERE id = ?";
  public static final String UPD_ACT_URL_HOST_STM = "UPDATE gw_accounts SET url_hostname = ? WHERE id = ?";
  public static final String UPD_ACT_ACCESS_STM = "UPDATE gw_accounts SET access = ? WHERE id = ?";
  public static final String UPD_ACT_ALL_SSL_STM = "UPDATE gw_accounts SET all_ssl = ? WHERE id = ?";
  public static final String UPD_ACT_DIS_CMTS_STM = "UPDATE gw_accounts SET comments_enabled = ? WHERE id = ?";
  public static final String UPD_ACT_CLTR_STM = "UPDATE gw_accounts SET culture = ? WHERE id = ?";
  public static final String UPD_ACT_REGION_STM = "UPDATE gw_accounts SET region = ? WHERE id = ?";
  public static final String UPD_ACT_QTA_STM = "UPDATE gw_accounts SET quota = ? WHERE id = ?";
  public static final String UPD_ACT_MODIFIED_STM = "UPDATE gw_accounts SET modified = ? WHERE id = ?";
  public static final String UPD_ACT_MAX_TOKEN_EXP_MINUTES_STM = "UPDATE gw_accounts SET max_token_expiration_minutes = ? WHERE id = ?";
  public static final String UPD_ACT_LIST_TYPES_STM = "UPDATE gw_accounts SET list_types = ? WHERE id = ?";
  public static final String UPD_ACT_USE_STD_QUERY_STM = "UPDATE gw_accounts SET use_std_query = ? WHERE id = ?";
  public static final String UPD_ACT_CAN_SIGNIN_ARCGIS = "UPDATE gw_accounts SET can_signin_arcgis = ? WHERE id = ?";
  public static final String UPD_ACT_CAN_SIGNIN_IDP = "UPDATE gw_accounts SET can_signin_idp = ? WHERE id = ?";
  public static final String UPD_ACT_UNITS_STM = "UPDATE gw_accounts SET units = ? WHERE id = ?";
  public static final String UPD_ACT_PROPERTIES_STM = "UPDATE gw_accounts SET portal_properties = ? WHERE id = ?";
  public static final String UPD_ACT_METADATA_EDIT_STM = "UPDATE gw_accounts SET metadata_editable = ? WHERE id = ?";
  public static final String UPD_ACT_METADATA_FORMATS_STM = "UPDATE gw_accounts SET metadata_formats = ? WHERE id = ?";
  public static final String UPD_ACT_USER_PROFILE_EDIT_STM = "UPDATE gw_accounts SET update_user_profile_disabled = ? WHERE id = ?";
  public static final String UPD_ACT_ALLOWED_ORIGINS_STM = "UPDATE gw_accounts SET allowed_origins = ? WHERE id = ?";
  public static final String UPD_ACT_USE_VECTOR_BASEMAPS = "UPDATE gw_accounts SET use_vector_basemaps = ? WHERE id = ?";
  public static final String UPD_ACT_DATASTORE_LEVEL = "UPDATE gw_accounts SET datastore_level = ? WHERE id = ?";
  public static final String UPD_ACT_EUEI_ENABLED = "UPDATE gw_accounts SET euei_enabled = ? WHERE id = ?";
  
  /**
   * Takes twelve quota values followed by id, thirteen parameters in all, in
   * CREATE_ACT_QUOTA_STM's order after its id.
   */
  public static final String UPD_ACT_ALL_QUOTA_STM = "UPDATE gw_accounts_quotas SET end_date = ?, user_quota = ?, bandwidth_max = ?," +
          "bandwidth_quota = ?,geocodes_max = ? ," +
          "geocodes_quota = ? ,tile_storage_max = ?," +
          "tile_storage_quota = ? ,feature_storage_max = ?," +
          "feature_storage_quota =?,file_storage_max = ? ," +
          "file_storage_quota = ? where id = ?";

  /**
   * Reads one column of the account, so it avoids fetching the 46-column row.
   */
  public static final String GET_COLLAB_CONFIG_FOR_ACCOUNT = "select collab_config from gw_accounts where id = ?";

  /**
   * Sums the storage of the account's users through the comma join; with no usage rows, sum
   * returns a single null rather than 0.
   */
  public static final String GET_ACT_STORAGE_USE_STM = "SELECT sum(storage_use) FROM gw_users_usage b, gw_users a WHERE a.username = b.username AND a.account_id = ?";
  
  /**
   * Uses the same 38 columns as GET_GW_USER_WITH_STORAGE_STM, filtered by account.
   */
  public static final String GET_ACT_USERS_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
                                               "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
                                               "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
                                               "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
                                               "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.account_id = ?";
  
  /**
   * $excludedUsers is text that is replaced before preparing, not a placeholder. It has to become
   * a non-empty list for NOT IN to parse.
   */
  public static final String GET_ACT_USERS_EX_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.account_id = ? AND a.username NOT IN ($excludedUsers)";
  
  /**
   * Here each optional test is 1=? AND condition, joined by OR, the reverse of the group-member
   * filter: 1 enables a test and 0 disables it, so all flags 0 match nobody. Parameters are
   * account_id then seven flag/value pairs, fifteen in all. Example: 1, ann%, 1, ann% in the first
   * two pairs and 0 in the rest finds users whose username or fullname starts with ann.
   */
  public static final String GET_ACT_USERS_WITH_FILTERS_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.account_id = ? AND "+
          "((1=? AND a.username like ?) OR (1=? AND fullname like ?) OR (1=? AND firstname like ?) OR (1=? AND lastname like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND provider like ?))";
  
  /**
   * LOWER is applied to the columns, so the bound patterns must be lower-case; role and level are
   * still compared exactly.
   */
  public static final String GET_ACT_USERS_WITH_FILTERS_STM_CASE_INSENSITIVE =
          "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.account_id = ? AND "+
          "((1=? AND LOWER(a.username) like ?) OR (1=? AND LOWER(fullname) like ?) OR (1=? AND LOWER(firstname) like ?) OR (1=? AND LOWER(lastname) like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND LOWER(provider) like ?))";

  /**
   * Adds the $excludedUsers list after the same fifteen bound parameters; the list is text, not a
   * placeholder.
   */
  public static final String GET_ACT_USERS_WITH_FILTERS_EX_STM = "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.account_id = ? AND "+
          "((1=? AND a.username like ?) OR (1=? AND fullname like ?) OR (1=? AND firstname like ?) OR (1=? AND lastname like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND provider like ?)) AND "+
          "a.username NOT IN ($excludedUsers)";

  public static final String GET_ACT_USERS_WITH_FILTERS_EX_STM_CASE_INSENSITIVE =
          "SELECT a.username, email, organization, fullname, access, created, preferred_view, client_apps, default_group_id, description, "+
          "thumbnail, tags, storage_use, quota, modified, account_id, role, idp_user_name, last_login, units, "+
          "account_admin_disabled, firstname, lastname, user_type, provider, dp_status, cs_disabled, was_both, is_conflict, fav_group_id, mfa_enabled, level, "+
          "link_id, disabled, security_question_idx, culture, region, session_generation FROM gw_users a LEFT JOIN gw_users_usage b ON a.username = b.username "+
          "LEFT JOIN gw_users_metadata c ON a.username = c.username WHERE a.account_id = ? AND "+
          "((1=? AND LOWER(a.username) like ?) OR (1=? AND LOWER(fullname) like ?) OR (1=? AND LOWER(firstname) like ?) OR (1=? AND LOWER(lastname) like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND LOWER(provider) like ?)) AND "+
          "a.username NOT IN ($excludedUsers)";


  /**
   * Counts every user of the account; count(0) counts rows.
   */
  public static final String GET_ACT_NUM_USERS_STM = "SELECT count(0) FROM gw_users WHERE account_id = ?";
  /**
   * Parameters are account_id, then level.
   */
  public static final String GET_ACT_NUM_USERS_PER_LEVEL_STM = "SELECT count(0) FROM gw_users WHERE account_id = ? AND level = ?";
  public static final String GET_ACT_NUM_USERS_EX_STM = "SELECT count(0) FROM gw_users WHERE account_id = ? AND username NOT IN ($excludedUsers)";
  public static final String GET_ACT_NUM_USERS_PER_LEVEL_EX_STM = "SELECT count(0) FROM gw_users WHERE account_id = ? AND level = ? AND username NOT IN ($excludedUsers)";

  /**
   * Bound like GET_ACT_USERS_WITH_FILTERS_STM so the count matches that list. It joins only
   * gw_users_metadata, because that is where firstname and lastname live.
   */
  public static final String GET_ACT_NUM_USERS_WITH_FILTERS_STM =
                                "SELECT count(0) FROM gw_users a LEFT JOIN gw_users_metadata b ON a.username = b.username WHERE a.account_id = ? AND "+
                                "((1=? AND a.username like ?) OR (1=? AND fullname like ?) OR (1=? AND firstname like ?) OR (1=? AND lastname like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND provider like ?))";
  public static final String GET_ACT_NUM_USERS_WITH_FILTERS_STM_CASE_INSENSITIVE =
          "SELECT count(0) FROM gw_users a LEFT JOIN gw_users_metadata b ON a.username = b.username WHERE a.account_id = ? AND "+
          "((1=? AND LOWER(a.username) like ?) OR (1=? AND LOWER(fullname) like ?) OR (1=? AND LOWER(firstname) like ?) OR (1=? AND LOWER(lastname) like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND LOWER(provider) like ?))";

  public static final String GET_ACT_NUM_USERS_WITH_FILTERS_EX_STM =
                                "SELECT count(0) FROM gw_users a LEFT JOIN gw_users_metadata b ON a.username = b.username WHERE a.account_id = ? AND "+
                                "((1=? AND a.username like ?) OR (1=? AND fullname like ?) OR (1=? AND firstname like ?) OR (1=? AND lastname like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND provider like ?)) AND "+
                                "a.username NOT IN ($excludedUsers)";
  public static final String GET_ACT_NUM_USERS_WITH_FILTERS_EX_STM_CASE_INSENSITIVE =
          "SELECT count(0) FROM gw_users a LEFT JOIN gw_users_metadata b ON a.username = b.username WHERE a.account_id = ? AND "+
          "((1=? AND LOWER(a.username) like ?) OR (1=? AND LOWER(fullname) like ?) OR (1=? AND LOWER(firstname) like ?) OR (1=? AND LOWER(lastname) like ?) OR (1=? AND role = ?) OR (1=? AND level = ?) OR (1=? AND LOWER(provider) like ?)) AND "+
          "a.username NOT IN ($excludedUsers)";


  /**
   * $usernames is replaced with text before preparing; the result counts how many of those names
   * belong to the account.
   */
  public static final String GET_ACT_NUM_USERS_IN_STM = "SELECT count(0) FROM gw_users WHERE account_id = ? and username in ($usernames)";
  public static final String GET_ACT_USERNAMES_STM = "SELECT username FROM gw_users WHERE account_id = ?";
  public static final String GET_ACT_NUM_GROUPS_STM = "SELECT count(0) FROM gw_groups WHERE account_id = ?";
  public static final String GET_ACT_NUM_ITEMS_STM = "SELECT count(0) FROM gw_items WHERE account_id = ?";

  /**
   * Returns at most one username: the earliest-created enabled admin of the account. If users
   * share the same created time, which one LIMIT 1 picks is up to the database.
   */
  public static final String GET_OLDEST_ACT_ADM_UNAME_STM = "SELECT username FROM gw_users WHERE account_id = ? "+
          "and role = 'account_admin' and account_admin_disabled = false order by created limit 1";
  /**
   * Returns every item of the account, with no filter.
   */
  public static final String GET_ALL_ACT_ITEMS_STM = "SELECT i.id, i.item, i.item_type, i.owner, i.owner_folder, i.access, i.created, i.item_size, i.num_comments, " +
          "i.num_ratings, i.avg_rating, i.num_views, i.modified, i.account_id, i.is_listed, i.is_protected, i.is_implicitly_listed, i.parent_listing_id," +
          " i.parent_entitlement, i.only_data_licensed, i.item_res_size, i.reserved_type_keywords, " +
          "i.iteminfo_type, i.origin, i.categories, i.listing_published_date " + 
          " FROM gw_items i WHERE account_id = ?";
  public static final String GET_ACT_STATS_STM = "SELECT id, user_quota,tile_storage_quota,file_storage_quota,feature_storage_quota, "+
                                                 "bandwidth_quota, geocodes_quota FROM gw_accounts_quotas WHERE id = ?";
  /**
   * Unlike GET_OLDEST_ACT_ADM_UNAME_STM, this has no account_admin_disabled test, so disabled
   * admins' emails are included.
   */
  public static final String GET_ACCOUNT_ADMIN_EMAILS_STM = "select email from gw_users where account_id = ? and role = 'account_admin'";
  
  /**
   * Returns 18 columns, while the other invitation reads return only the first 13. A reader shared
   * between them must not assume the longer row.
   */
  public static final String GET_INV_STM = "SELECT id, username, fromusername, target_id, email, role, created, must_approve, accepted, "+
                                           "date_accepted, expiration, type, target_type, level, target_user_provider, validate_email, " +
                                           "user_credit_assignment, groups FROM gw_invitations WHERE id = ?";
  public static final String GET_INV_FOR_USRTGT_STM = "SELECT id, username, fromusername, target_id, email, role, created, must_approve, accepted, "+
                                           "date_accepted, expiration, type, target_type FROM gw_invitations WHERE username = ? AND target_id = ?";
  /**
   * Seventeen columns and seventeen placeholders; created is not listed and is left to the table.
   */
  public static final String CREATE_INV_STM = "INSERT INTO gw_invitations (id, username, fromusername, target_id, email, role, must_approve, accepted, date_accepted, expiration, "+
                                              "type, target_type, level, target_user_provider, validate_email, user_credit_assignment, groups)  values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";  
  public static final String UPD_INV_USR_STM = "UPDATE gw_invitations SET username = ? WHERE id = ?";
  public static final String UPD_INV_FRMUSR_STM = "UPDATE gw_invitations SET fromusername = ? WHERE id = ?";
  public static final String UPD_INV_TGTID_STM = "UPDATE gw_invitations SET target_id = ? WHERE id = ?";
  public static final String UPD_INV_EMAIL_STM = "UPDATE gw_invitations SET email = ? WHERE id = ?";
  public static final String UPD_INV_ROLE_STM = "UPDATE gw_invitations SET role = ? WHERE id = ?";
  public static final String UPD_INV_MSTAPR_STM = "UPDATE gw_invitations SET must_approve = ? WHERE id = ?";
  public static final String UPD_INV_ACPT_STM = "UPDATE gw_invitations SET accepted = ? WHERE id = ?";
  public static final String UPD_INV_DT_ACPT_STM = "UPDATE gw_invitations SET date_accepted = ? WHERE id = ?";
  public static final String UPD_INV_EXP_STM = "UPDATE gw_invitations SET expiration = ? WHERE id = ?";
  public static final String UPD_INV_TYPE_STM = "UPDATE gw_invitations SET type = ? WHERE id = ?";
  public static final String UPD_INV_TGT_TYPE_STM = "UPDATE gw_invitations SET target_type = ? WHERE id = ?";  
  /**
   * Deletes by the database clock rather than a bound time, so every invitation whose expiration
   * has passed is removed in one call.
   */
  public static final String DEL_EXPIRED_INV_STM = "DELETE FROM gw_invitations WHERE expiration < now()";
  public static final String DEL_INV_STM = "DELETE FROM gw_invitations WHERE id = ?";
  /**
   * Removes every invitation for a target; both target_id and target_type must match.
   */
  public static final String DEL_INV_FOR_TGT_STM = "DELETE FROM gw_invitations WHERE target_id = ? and target_type = ?";
  
  public static final String GET_INV_FOR_TGT_STM = "SELECT id, username, fromusername, target_id, email, role, created, must_approve, accepted, "+
                                                   "date_accepted, expiration, type, target_type FROM gw_invitations WHERE target_id = ? and target_type = ?";
  public static final String GET_INV_FOR_TGT_AND_TYPE_STM = "SELECT id, username, fromusername, target_id, email, role, created, must_approve, accepted, "+
                                                            "date_accepted, expiration, type, target_type FROM gw_invitations WHERE target_id = ? and target_type = ? and type = ?";

  public static final String GET_INV_TO_USR_STM = "SELECT id, username, fromusername, target_id, email, role, created, must_approve, accepted, "+
                                           "date_accepted, expiration, type, target_type FROM gw_invitations WHERE username = ?";
  public static final String GET_NUM_INV_FOR_TGT_STM = "SELECT count(0) FROM gw_invitations WHERE target_id = ? and target_type = ?";
  public static final String GET_NUM_INV_FOR_TGT_AND_TYPE_STM = "SELECT count(0) FROM gw_invitations WHERE target_id = ? and target_type = ? and type = ?";
  public static final String GET_NUM_INV_TO_USR_STM = "SELECT count(0) FROM gw_invitations WHERE username = ?";
  
  /**
   * Resources are keyed by resource_key within an account, so the same key can exist in several
   * accounts.
   */
  public static final String GET_ACT_RES_STM = "SELECT resource_key, account_id, resource_size, created, access FROM gw_accounts_resources "+
                                               "WHERE resource_key = ? AND account_id = ?";
  public static final String GET_ACT_RES_ACT_STM = "SELECT resource_key, account_id, resource_size, created, access FROM gw_accounts_resources "+
                                                   "WHERE account_id = ?";
  /**
   * Parameters are access, account_id, resource_key; this order differs from GET_ACT_RES_STM,
   * which binds the key first.
   */
  public static final String UPDATE_ACT_RES_ACCESS_STM = "UPDATE gw_accounts_resources SET access = ? WHERE account_id = ? AND resource_key = ?";
  public static final String CREATE_ACT_RES_STM = "INSERT INTO gw_accounts_resources (resource_key, account_id, resource_size, access) values (?,?,?,?)";
  public static final String DEL_ACT_RES_STM = "DELETE FROM gw_accounts_resources WHERE resource_key = ? AND account_id = ?";
  /**
   * sum over an account with no resources is null, not 0.
   */
  public static final String GET_ACT_RES_USE_STM = "SELECT sum(resource_size) from gw_accounts_resources WHERE account_id = ?";
  public static final String GET_ACT_NUM_RES_STM = "SELECT count(0) FROM gw_accounts_resources WHERE account_id = ?";
  
  
  /**
   * SELECT * returns columns in table order, so readers of these rows depend on the table layout
   * rather than on a list in this class.
   */
  public static final String GET_SERVER_STM = "SELECT * FROM gw_accounts_servers WHERE account_id = ? AND id = ?";
  public static final String GET_SERVERS_STM = "SELECT * FROM gw_accounts_servers WHERE account_id = ?";
  public static final String GET_ROOT_SERVERS_STM = "SELECT * FROM gw_root_servers ORDER BY sort_order ASC";
  
  /**
   * Twelve columns and twelve placeholders.
   */
  public static final String REGISTER_SERVER_STM = "INSERT INTO gw_accounts_servers (id, account_id, name, url, is_hosted, secret_key, "+
                                                                                    "server_type, admin_url, pub_item_id, admin_item_id, server_role, server_function) values (?,?,?,?,?,?,?,?,?,?,?,?)";
  
  /**
   * These server updates key on id alone, while UNREGISTER_SERVER_STM also requires account_id.
   */
  public static final String UPDATE_SERVER_NAME_STM = "UPDATE gw_accounts_servers SET name = ? WHERE id = ?";
  public static final String UPDATE_SERVER_URL_STM = "UPDATE gw_accounts_servers SET url = ? WHERE id = ?";
  public static final String UPDATE_SERVER_ISHOSTED_STM = "UPDATE gw_accounts_servers SET is_hosted = ? WHERE id = ?";
  public static final String UPDATE_SERVER_SERVERTYPE_STM = "UPDATE gw_accounts_servers SET server_type = ? WHERE id = ?";
  public static final String UPDATE_SERVER_ADMIN_URL_STM = "UPDATE gw_accounts_servers SET admin_url = ? WHERE id = ?";
  public static final String UPDATE_SERVER_PUB_ITEM_ID_STM = "UPDATE gw_accounts_servers SET pub_item_id = ? WHERE id = ?";
  public static final String UPDATE_SERVER_ADMIN_ITEM_ID_STM = "UPDATE gw_accounts_servers SET admin_item_id = ? WHERE id = ?";
  public static final String UPDATE_SERVER_ROLE_STM = "UPDATE gw_accounts_servers SET server_role = ? WHERE id = ?";
  public static final String UPDATE_SERVER_FUNCTION_STM = "UPDATE gw_accounts_servers SET server_function = ? WHERE id = ?";
  
  public static final String UNREGISTER_SERVER_STM = "DELETE FROM gw_accounts_servers WHERE account_id = ? AND id = ?";

  public static final String GET_ITEM_PROXY_STM = "SELECT item_id, app_proxy_id, credentials, app_proxy_info,app_proxy_filter FROM gw_items_proxy WHERE item_id = ?";
  public static final String CREATE_ITEM_PROXY_STM = "INSERT INTO gw_items_proxy (item_id, app_proxy_id, credentials, app_proxy_info,app_proxy_filter)"+
                                                     " values (?,?,?,?,?)";
  /**
   * Updates credentials and app_proxy_filter only; app_proxy_info is changed by
   * UPDATE_APP_PROXY_STM.
   */
  public static final String UPD_ITEM_PROXY_STM = "UPDATE gw_items_proxy SET credentials = ?,app_proxy_filter=? WHERE item_id = ?";
  public static final String DELETE_ITEM_PROXY_STM = "DELETE FROM gw_items_proxy WHERE item_id = ?";

  /**
   * Matches on item id, app_proxy_id and app_proxy_filter together, so a bound filter that differs
   * from the stored one updates nothing.
   */
  public static final String UPDATE_APP_PROXY_STM = "UPDATE gw_items_proxy SET credentials = ? , app_proxy_info = ? WHERE item_id = ? AND app_proxy_id = ? AND app_proxy_filter = ?";
  public static final String DELETE_APP_PROXY_STM = "DELETE FROM gw_items_proxy WHERE item_id = ? AND app_proxy_id = ?";
  /**
   * Reads four columns, without app_proxy_filter, unlike GET_ITEM_PROXY_STM.
   */
  public static final String GET_ITEM_PROXY_BY_APP_PROXY_ID_STM = "SELECT item_id, app_proxy_id, credentials, app_proxy_info FROM gw_items_proxy WHERE app_proxy_id = ?";

  public static final String GET_IDP_STM = "SELECT * FROM gw_accounts_idp WHERE account_id = ?";
  /**
   * Twenty-two columns and twenty-two placeholders; UPDATE_IDP_STM sets the same columns after id
   * and binds id last.
   */
  public static final String REGISTER_IDP_STM = "INSERT INTO gw_accounts_idp (id, account_id, name, idp_post_url, idp_redirect_url, " +
          "idp_logout_url, certificate, signup_mode, user_id_attribute, binding_type, encryption_certificate, supports_encryption, " +
          "entity_id, default_role_id, support_signed_request, use_sha256, " +
          "supports_logout_request, level, user_credit_assignment, groups, update_profile_at_signin, update_groups_at_signin) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  
  /**
   * Rewrites every column, account_id included, keyed by id; it binds 21 values and then the id.
   */
  public static final String UPDATE_IDP_STM = "UPDATE gw_accounts_idp SET account_id = ?, name = ?, idp_post_url = ?, idp_redirect_url = ?, " +
          "idp_logout_url = ?, certificate = ? , signup_mode = ?, user_id_attribute = ?, binding_type = ?, encryption_certificate = ?, " +
          "supports_encryption = ?, entity_id = ?, default_role_id = ?, support_signed_request = ?, use_sha256= ?, " +
          "supports_logout_request= ?, level = ?,user_credit_assignment = ?, groups = ?, update_profile_at_signin = ?, update_groups_at_signin = ? WHERE id = ?";

  /**
   * Requires both account_id and id to match.
   */
  public static final String UNREGISTER_IDP_STM = "DELETE FROM gw_accounts_idp WHERE account_id = ? AND id = ?";
  
  /**
   * Matches on idp_redirect_url, so every account registered with the same redirect URL is
   * returned.
   */
  public static final String GET_ACCOUNTIDS_THAT_SHARE_SAME_IDP_STM = "SELECT account_id FROM gw_accounts_idp WHERE idp_redirect_url = ?";
  public static final String GET_ACCOUNT_SOCIAL_PROVIDERS_STM = "SELECT * FROM gw_accounts_social_providers WHERE account_id = ?";
  /**
   * Seven columns and seven placeholders. Rows are keyed by account_id, which the update and
   * remove statements use.
   */
  public static final String ADD_ACCOUNT_SOCIAL_PROVIDERS_STM = "INSERT INTO gw_accounts_social_providers (account_id, signup_mode, providers, role, level, user_credit_assignment, groups)"+
                                                                  "values (?, ?, ?, ?, ?, ?, ?)";
  public static final String UPDATE_ACCOUNT_SOCIAL_PROVIDERS_STM = "UPDATE gw_accounts_social_providers SET signup_mode = ?, providers = ?, role = ?, level = ?, user_credit_assignment = ?, groups = ? WHERE account_id = ?";
  public static final String REMOVE_ACCOUNT_SOCIAL_PROVIDERS_STM = "DELETE FROM gw_accounts_social_providers WHERE account_id = ?";

  /**
   * Nine columns but eight placeholders: modified is now() in position 6, so parameter 6 binds the
   * seventh column and parameter 8 binds the ninth.
   */
  public static final String CREATE_REGISTERED_APP_STM = "INSERT INTO gw_registered_apps (item_id, client_id, client_secret, app_type, redirect_uris, modified, apns_prod_cert, apns_sandbox_cert, gcm_api_key) values(?,?,?,?,?, now(),?,?,?)";
  /**
   * Stamps modified with now() and leaves client_id and client_secret unchanged.
   */
  public static final String UPDATE_REGISTERED_APP_STM = "UPDATE gw_registered_apps SET redirect_uris = ?, modified = now(), apns_prod_cert = ?, apns_sandbox_cert = ?, gcm_api_key = ? WHERE item_id = ?";
  /**
   * Replaces the secret and increments session_generation in one statement, so the two columns
   * change together.
   */
  public static final String UPDATE_REGISTERED_APP_SECRET_STM = "UPDATE gw_registered_apps SET client_secret = ?, session_generation = session_generation + 1 WHERE item_id = ?";
  public static final String DELETE_REGISTERED_APP_STM = "DELETE FROM gw_registered_apps WHERE item_id = ?";
  public static final String GET_REGISTERED_APP_STM = "SELECT item_id, client_id, client_secret, app_type, redirect_uris, registered, modified, apns_prod_cert, apns_sandbox_cert, gcm_api_key, session_generation FROM gw_registered_apps WHERE item_id = ?";
  public static final String GET_REGISTERED_APP_BY_CLIENT_ID_STM = "SELECT item_id, client_id, client_secret, app_type, redirect_uris, registered, modified, apns_prod_cert, apns_sandbox_cert, gcm_api_key, session_generation FROM gw_registered_apps WHERE client_id = ?";

  /**
   * Seven columns but six placeholders: last_accessed is now(), so username binds as parameter 6.
   */
  public static final String CREATE_DEVICE_STM = "INSERT INTO gw_devices (device_id, client_id, apns_prod_token, apns_sandbox_token, gcm_registration_id, last_accessed, username)"
                                               +    " values(?,?,?,?,?,now(),?)";
  /**
   * Refreshes last_accessed with now() on every update.
   */
  public static final String UPDATE_DEVICE_STM = "UPDATE gw_devices SET apns_prod_token = ?, apns_sandbox_token = ?, gcm_registration_id = ?, last_accessed = now() WHERE device_id = ?";
  public static final String DELETE_DEVICE_STM = "DELETE FROM gw_devices WHERE device_id = ?";
  public static final String GET_DEVICE_STM = "SELECT device_id, client_id, apns_prod_token, apns_sandbox_token, gcm_registration_id, registered, last_accessed, username FROM gw_devices WHERE device_id = ?";
  
  /**
   * Eight columns but seven placeholders: modified_at is now(), so access binds as parameter 7;
   * listed_at is not set here.
   */
  public static final String CREATE_LISTING_STM = "INSERT INTO gw_listings (listing_id, item_id, item_type, license_type, credits_per_trans, listing_info, modified_at, access)"
                                               +    " values(?,?,?,?,?,?,now(),?)";
  /**
   * Parameters are item_type, license_type, credits_per_trans, listing_info and access, then
   * listing_id.
   */
  public static final String UPDATE_LISTING_STM = "UPDATE gw_listings SET item_type = ?, license_type = ?, credits_per_trans = ?, listing_info = ?, modified_at = now(), access = ? WHERE listing_id = ?";
  public static final String DELETE_LISTING_STM = "DELETE FROM gw_listings WHERE listing_id = ?";
  public static final String GET_LISTING_STM = "SELECT listing_id, item_id, item_type, license_type, credits_per_trans, listing_info, listed_at, modified_at, access FROM gw_listings where listing_id = ?";
  public static final String GET_ITEM_LISTING_STM = "SELECT listing_id, item_id, item_type, license_type, credits_per_trans, listing_info, listed_at, modified_at, access FROM gw_listings where item_id = ?";
  
   // TENANT HIVES
  public static final String RETRIEVE_TENANT_HIVE_ID_STMT = "select hive_id from gw_tenant_to_tenant_hive where tenant_id = ?";
  /**
   * Joins the hive to its type row for the tiles and features columns. The two provider-info ids
   * it returns are the keys the RETRIEVE_*_HIVE_INFO_BY_ID statements take.
   */
  public static final String RETRIEVE_PROVIDER_INFO_BY_ID_STMT ="select B.tiles, B.features,A.amazon_hive_info_id, A.azure_hive_info_id from gw_tenant_hives A, gw_tenant_hive_types B where A.hive_id = ? and A.hive_type = B.hive_type";
  
  public static final String RETRIEVE_AMZ_HIVE_INFO_BY_ID_STMT = "SELECT amazon_hive_info_id, pub_url, "
                                                                 + "tiles_url, features_url, analysis_url, max_tenant FROM gw_amazon_hive_infos WHERE amazon_hive_info_id = ?";
  /**
   * Ordered by id, so the listing comes back in the same order between calls.
   */
  public static final String RETRIEVE_ALL_AMZ_HIVES_STMT = "SELECT amazon_hive_info_id, pub_url, "
                                                                 + "tiles_url, features_url, analysis_url, max_tenant FROM gw_amazon_hive_infos ORDER BY amazon_hive_info_id ASC";
  
  public static final String RETRIEVE_AZR_HIVE_INFO_BY_ID_STMT = "SELECT azure_hive_info_id, pub_url, csm_url,"
                                        + " tiles_url, features_url, analysis_url, sec_enabled, sec_namespace, sec_scope, sec_username,"
                                        + "sec_password, max_tenant, dmaps_url, insights_url from gw_azure_hive_infos WHERE azure_hive_info_id = ?";
  public static final String RETRIEVE_ALL_AZR_HIVES_STMT = "SELECT azure_hive_info_id, pub_url, csm_url,"
                                        + " tiles_url, features_url, analysis_url, sec_enabled, sec_namespace, sec_scope, sec_username,"
                                        + "sec_password, max_tenant, dmaps_url, insights_url from gw_azure_hive_infos ORDER BY azure_hive_info_id ASC";
  
  
  /**
   * Picks a hive of the bound type that has room. Each provider-info table is right-joined to the
   * tenant mapping so infos with no tenants still appear, where count(column) gives 0, and the
   * CASE turns a null count into 0. A hive qualifies when, on each side, the max is null or the
   * count is below it: max 10 with 9 tenants passes, and with 10 it fails. LIMIT 1 has no ORDER
   * BY, so which qualifying hive is returned is up to the database.
   */
  public static final String RETRIEVE_FIRST_AVAILABLE_HIVE = "SELECT  hive_id, hive_type, amazon_hive_info_id, CASE WHEN amz_tenants_cnt IS NULL then 0 ELSE amz_tenants_cnt END amz_tenants_cnt, amz_max_tenants," +
                                                            " azure_hive_info_id, CASE WHEN az_tenants_cnt IS NULL then 0 ELSE az_tenants_cnt END az_tenants_cnt, az_max_tenants FROM gw_tenant_hives  LEFT JOIN " +
                                                            "( SELECT  amz.amazon_hive_info_id, count(tvw.amazon_hive_info_id) amz_tenants_cnt , max_tenant as amz_max_tenants FROM " +
                                                            "(SELECT gw_tenant_to_tenant_hive.tenant_id, gw_tenant_hives.hive_id, amazon_hive_info_id, azure_hive_info_id, hive_type FROM gw_tenant_to_tenant_hive " +
                                                            "LEFT JOIN gw_tenant_hives  USING(hive_id) ) tvw RIGHT JOIN gw_amazon_hive_infos amz" +
                                                            " USING(amazon_hive_info_id) GROUP BY amz.amazon_hive_info_id ) amazon USING (amazon_hive_info_id) LEFT JOIN ( " +
                                                            "SELECT az.azure_hive_info_id, count(tvw.azure_hive_info_id) az_tenants_cnt, max_tenant as az_max_tenants FROM " +
                                                            "( SELECT gw_tenant_to_tenant_hive.tenant_id, gw_tenant_hives.hive_id, amazon_hive_info_id, azure_hive_info_id, hive_type " +
                                                            "FROM gw_tenant_to_tenant_hive LEFT JOIN gw_tenant_hives  USING (hive_id)) tvw " +
                                                            "RIGHT join gw_azure_hive_infos az USING(azure_hive_info_id ) GROUP BY az.azure_hive_info_id ) azure USING (azure_hive_info_id)" +
                                                            "WHERE hive_type = ? AND (((amz_max_tenants IS NULL )" +
                                                            " OR amz_tenants_cnt < amz_max_tenants) AND " +
                                                            "((az_max_tenants IS NULL )" +
                                                            " OR az_tenants_cnt < az_max_tenants))" +
                                                            " LIMIT 1";
  /**
   * Adds one tenant-to-hive mapping; the tenant counts in RETRIEVE_FIRST_AVAILABLE_HIVE grow with
   * these rows.
   */
  public static final String ASSIGN_HIVE_TO_TENANT = "INSERT INTO gw_tenant_to_tenant_hive (tenant_id, hive_id) VALUES (?, ?)";
  /**
   * Removes every hive mapping for the tenant.
   */
  public static final String DIVEST_HIVE_TO_TENANT = "DELETE FROM gw_tenant_to_tenant_hive WHERE tenant_id=?";

  /**
   * Another blank final fragment, assigned once in the static initializer like the ones at the top
   * of the class.
   */
  private static final String ITEM_PROVISION_FRAGMENT;
  
  /**
   * Returns 18 provision columns in a fixed order that the other provision reads repeat;
   * parameters are item id, then purchaser account.
   */
  public static final String GET_ITEM_PROVISION_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
          "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
          "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where item_id = ? and purchaser_account_id = ?";
  public static final String GET_ITEM_PROVISION_BY_PROVISIONED_ITEM_ID_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
          "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
          "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where provisioned_item_id = ? and purchaser_account_id = ?";
  public static final String GET_ITEM_PROVISIONS_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
          "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
          "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where item_id = ?";
  public static final String GET_NUM_ITEM_PROVISIONS_STM = "select count(*) from gw_item_provisions where item_id = ?";
  public static final String GET_ITEM_PROVISIONS_BY_PURCHASER_ACCOUNT_ID_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
          "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
          "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where purchaser_account_id = ?";
  /**
   * max_users = 0 is a literal filter, so provisions with any other max_users value are left out.
   */
  public static final String GET_ITEM_PROVISIONS_BY_ACCOUNT_ID_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
          "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
          "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where account_id = ? and max_users = 0";
  /**
   * The WHERE test on c.is_listed is true only when the LEFT JOINed item exists and is listed, so
   * provisions of missing or unlisted items are dropped despite the outer join. The purchaser
   * account's id, name, description and thumbnail follow the 18 provision columns.
   */
  public static final String GET_ACCOUNT_ITEM_PROVISIONS_BY_ACCOUNT_ID_STM =
          "select a.item_id, a.account_id, a.purchaser_account_id, a.purchaser_username, "+
          "a.start_date, a.end_date, a.created, a.modified, a.purchaser_fullname, a.purchaser_email, a.purchaser_phone, a.is_purchased, "+
          "a.is_trial, a.is_interested, "+
          "a.is_expiration_handled, a.provisioned_item_id, a.max_users, a.entitlements_modified, "+
          "b.id, b.name, b.description, b.thumbnail from gw_item_provisions a "+
          "LEFT JOIN gw_accounts b ON a.purchaser_account_id = b.id " +
          "LEFT JOIN gw_items c ON a.item_id = c.id " +
          "where a.account_id = ? and c.is_listed = true";
  public static final String GET_NUM_ACCOUNT_ITEM_PROVISIONS_STM = "select count(*) from gw_item_provisions a "+
                                                          "LEFT JOIN gw_accounts b ON a.purchaser_account_id = b.id " +
                                                          "LEFT JOIN gw_items c ON a.item_id = c.id " +
                                                          "where a.account_id = ? and c.is_listed=true";

  /**
   * end_date is not null excludes open-ended provisions. The bound time is the cut-off, so a
   * provision ending exactly at it is not returned.
   */
  public static final String GET_EXPIRED_UNHANDLED_ITEM_PROVISIONS_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
          "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
          "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where is_expiration_handled = false and end_date is not null and end_date < ?";

  /**
   * BETWEEN includes both bounds.
   */
  public static final String GET_ITEM_PROVISIONS_EXPIRING_BETWEEN_STM = "select item_id, account_id, purchaser_account_id, purchaser_username, "+
                                                                        "start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
                                                                        "is_expiration_handled, provisioned_item_id, max_users, entitlements_modified from gw_item_provisions where end_date is not null and " +
                                                                        "end_date between ? and ?";

  
  /**
   * Sixteen columns but thirteen placeholders: start_date, created and modified are now(), so
   * end_date binds as parameter 5 and provisioned_item_id as parameter 13.
   * UPDATE_ITEM_PROVISION_STM can later set start_date from a bound value.
   */
  public static final String CREATE_ITEM_PROVISION_STM = "INSERT INTO gw_item_provisions (item_id, account_id, purchaser_account_id, purchaser_username, start_date, end_date, created, modified, purchaser_fullname, purchaser_email, purchaser_phone, is_purchased, is_trial, is_interested, "+
                                                      "is_expiration_handled, provisioned_item_id)" +
                                                      " values(?,?,?,?,now(),?,now(),now(),?,?,?,?,?,?,?,?)";
  /**
   * Takes twelve parameters: ten values, then item id and purchaser account id.
   */
  public static final String UPDATE_ITEM_PROVISION_STM = "UPDATE gw_item_provisions SET start_date = ?, end_date = ?, modified = now(), purchaser_fullname = ?, purchaser_email = ?, purchaser_phone = ?, is_purchased = ?, is_trial = ?, is_interested = ?, " +
                                                      "is_expiration_handled = ?, provisioned_item_id = ? WHERE item_id = ? and purchaser_account_id = ?";
  public static final String DELETE_ITEM_PROVISION_STM = "delete from gw_item_provisions where item_id = ? and purchaser_account_id = ?";

  public static final String GET_ITEM_ACCOUNT_GROUP_IDS_STM = "select ig.group_id from gw_items_groups ig, gw_groups g where g.id = ig.group_id and ig.item_id = ? and g.account_id = ?";
  public static final String GET_ITEM_ACCOUNT_FAV_GROUP_IDS_STM = "select ig.group_id from gw_items_groups ig, gw_groups g where g.id = ig.group_id and ig.item_id = ? and g.account_id = ? and g.is_fav is true";

  /**
   * Stamps entitlements_modified and modified together; parameters are max_users, item id and
   * purchaser account id.
   */
  public static final String UPDATE_ITEM_PROVISION_ORG_ENTITLEMENTS_STM = "UPDATE gw_item_provisions SET max_users = ?, entitlements_modified = now(), modified = now() WHERE item_id = ? and purchaser_account_id = ?";
  /**
   * Clears every org entitlement row for the item and purchaser; CREATE_ITEM_ORG_ENTITLEMENT_STM
   * adds rows one at a time.
   */
  public static final String DELETE_ITEM_ORG_ENTITLEMENTS_STM = "delete from gw_item_org_entitlements where item_id = ? and purchaser_account_id = ?";
  public static final String CREATE_ITEM_ORG_ENTITLEMENT_STM = "INSERT INTO gw_item_org_entitlements (item_id, account_id, purchaser_account_id, entitlement, num, license) " +
                                                               "values(?,?,?,?,?,?)";
  private static final String ORG_ENTITLEMENT_FRAGMENT;
  public static final String GET_ITEM_ORG_ENTITLEMENTS_STM = "select entitlement, num, license from gw_item_org_entitlements where item_id = ? and purchaser_account_id = ?";
  
  /**
   * Removes a user's provision row. That user's entitlement rows live in gw_item_user_entitlements
   * and are removed by DELETE_ITEM_PROVISION_USER_ENTITLEMENTS_STM.
   */
  public static final String DELETE_ITEM_PROVISION_USER_STM = "delete from gw_item_users where item_id = ? "+
                                                                                          "and purchaser_account_id = ? and username = ?";
  public static final String DELETE_ITEM_PROVISION_USER_ENTITLEMENTS_STM = "delete from gw_item_user_entitlements where item_id = ? "+
                                                                                          "and purchaser_account_id = ? and username = ?";

  /**
   * Drops the user from every provision, across all items and purchasers.
   */
  public static final String DELETE_ITEM_PROVISION_USER_BASED_ON_A_USER_STM =  "delete from gw_item_users where username = ?";
  public static final String DELETE_ITEM_PROVISION_USER_ENTITLEMENTS_BASED_ON_A_USER_STM = "delete from gw_item_user_entitlements where username = ?";


  /**
   * Eight columns and eight placeholders.
   */
  public static final String CREATE_ITEM_PROVISION_USER_STM = "INSERT INTO gw_item_users (item_id, account_id, purchaser_account_id, username, last_login, disconnected_session_id, "+
                                                      "disconnected_since, disconnected_until) values(?,?,?,?,?,?,?,?)";

  public static final String UPDATE_ITEM_PROVISION_USER_LAST_LOGIN_STM = "update gw_item_users set last_login = ? where item_id = ? and purchaser_account_id = ? and username = ?";

  public static final String UPDATE_ITEM_PROVISION_USER_DISCONNECTED_INFO_STM = "update gw_item_users set "+
                                                      "disconnected_session_id = ?, disconnected_since = ?, disconnected_until = ? where item_id = ? and "+
                                                      "purchaser_account_id = ? and username = ?";

  /**
   * Applies the same disconnected values to every provision row of the user.
   */
  public static final String UPDATE_ITEM_PROVISION_DISCONNECTED_INFO_FOR_A_USER_STM = "update gw_item_users set "+ 
                                                      "disconnected_session_id = ?, disconnected_since = ?, disconnected_until = ? where username = ?";

  /**
   * Counts rows that are still disconnected: a session id is set and disconnected_until is later
   * than the database clock. Rows whose until time has passed are not counted.
   */
  public static final String GET_ITEM_PROVISION_USER_DISCONNECTED_SESSIONS_NUM_STM = "select count(*) from gw_item_users where disconnected_session_id is not null and "+
                                                      "disconnected_until > now() and username = ?";
  
  
  /**
   * Applies the same test as above to every user of a purchasing account.
   */
  public static final String GET_NUM_USERS_DISCONNECTED_IN_ACCOUNT_STM = "select count(*) from gw_item_users where disconnected_session_id is not null and "+
                                                      "disconnected_until > now() and purchaser_account_id = ?";
  public static final String CREATE_ITEM_PROVISION_USER_ENTITLEMENT_STM = "INSERT INTO gw_item_user_entitlements (item_id, account_id, purchaser_account_id, username, entitlement) values(?,?,?,?,?)";
  
  private static final String PROVISION_USER_FRAGMENT;
  
  public static final String GET_ITEM_PROVISION_USERS_STM = "select "+
          "username, last_login, disconnected_session_id, disconnected_since, disconnected_until from gw_item_users "+
          "where item_id = ? and purchaser_account_id = ?";  

  /**
   * count(username) skips null usernames, which count(*) would not.
   */
  public static final String GET_NUM_ITEM_PROVISION_USERS_STM = "select count(username) from gw_item_users where item_id = ? and purchaser_account_id = ?";
  
  /**
   * $usernames is replaced with text before preparing; the two placeholders take item id and
   * purchaser account id.
   */
  public static final String GET_ITEM_PROVISION_USERS_FOR_STM = "select "+
          "username, last_login, disconnected_session_id, disconnected_since, disconnected_until from gw_item_users "+
          "where item_id = ? and purchaser_account_id = ? and username in ($usernames)";
  
  public static final String GET_ITEM_PROVISION_FOR_USER_STM = "select "+
          "username, last_login, disconnected_session_id, disconnected_since, disconnected_until from gw_item_users "+
          "where item_id = ? and purchaser_account_id = ? and username = ?";
  
  private static final String USER_ENTITLEMENT_FRAGMENT;
  
  public static final String GET_ITEM_USER_ENTITLEMENTS_STM = "select "+
          "username, entitlement from gw_item_user_entitlements where item_id = ? and purchaser_account_id = ?";

  public static final String GET_ITEM_ENTITLEMENTS_FOR_USER_STM = "select "+
          "username, entitlement from gw_item_user_entitlements where item_id = ? and purchaser_account_id = ? and username = ?";
  
  public static final String GET_ITEM_ENTITLEMENTS_COUNT_FOR_USER_STM = "select count(*) from gw_item_user_entitlements where username=?";
  
  /**
   * Returns one row per entitlement with the number of users holding it: three users with A and
   * one with B give (A, 3) and (B, 1).
   */
  public static final String GET_ITEM_ENTITLEMENTS_USAGE_STM = "select "+
          "entitlement, count(username) from gw_item_user_entitlements where item_id = ? and purchaser_account_id = ? group by entitlement";

  

  public static final String GET_ITEM_ENTITLEMENTS_USAGE_FOR_USERS_STM = "select "+
          "entitlement, count(username) from gw_item_user_entitlements where "+
          "item_id = ? and purchaser_account_id = ? and username in ($usernames) group by entitlement";

  /**
   * Has the same text as GET_NUM_ITEM_PROVISION_USERS_STM.
   */
  public static final String GET_ITEM_PROVISION_NUM_USERS_STM = "select count(username) from gw_item_users where item_id = ? and purchaser_account_id = ?";

  
  public static final String GET_ITEM_PROVISION_NUM_USERS_FROM_STM = "select count(username) from gw_item_users where "+
                                                                      "item_id = ? and purchaser_account_id = ? and username in ($usernames)";

  /**
   * Counts, among the listed usernames, those still disconnected according to the database clock.
   */
  public static final String GET_ITEM_PROVISION_NUM_USERS_DISCONNECTED_STM = "select count(username) from gw_item_users where item_id = ? and "+
                                                                             "purchaser_account_id = ? and disconnected_session_id is not null and "+
                                                                             "disconnected_until > now() and username in ($usernames)";
  
  /**
   * Five columns and five placeholders; lock_timestamp is bound rather than taken from the
   * database clock.
   */
  public static final String CREATE_ITEM_ORG_LOCK_STM = "INSERT INTO gw_item_org_locks (lock_id, item_id, account_id, purchaser_account_id, lock_timestamp) values(?,?,?,?,?)";

  /**
   * Returns the ids of locks whose lock_timestamp is at or after the bound time.
   */
  public static final String GET_ITEM_ORG_LOCKS_SINCE_STM = "select lock_id from gw_item_org_locks where item_id = ? and purchaser_account_id = ? and " + 
                                                       "lock_timestamp >= ?";
  
  public static final String DELETE_ITEM_ORG_LOCK_STM = "delete from gw_item_org_locks where lock_id = ?";

  /**
   * Nine columns but seven placeholders: created and modified are now(), so valid_until binds as
   * parameter 7.
   */
  public static final String CREATE_ITEM_USER_SESSION_STM = "INSERT INTO gw_item_user_sessions (session_id, username, item_id, session_name, "+
		  													 "user_account_id, item_account_id, created, modified, valid_until) " +
                                                             "values(?,?,?,?,?,?,now(),now(),?)";

  /**
   * Parameters are valid_until, then session id, username and item id.
   */
  public static final String UPDATE_ITEM_USER_SESSION_VALIDITY_STM = "update gw_item_user_sessions set valid_until = ?, modified = now() where " + 
                                                                     "session_id = ? and username = ? and item_id = ?";

  /**
   * Sets valid_until to null, and since a comparison with null is never true, the valid_until >= ?
   * queries stop returning the session.
   */
  public static final String TERMINATE_ITEM_USER_SESSION_VALIDITY_STM = "update gw_item_user_sessions set is_terminated = true, valid_until = null, modified = now() where " + 
                                                                     "session_id = ? and username = ? and item_id = ?";
  
  public static final String DELETE_ITEM_USER_SESSION_STM = "DELETE FROM gw_item_user_sessions WHERE session_id = ? AND username = ? AND item_id = ?";

  

  /**
   * valid_until >= ? includes a session that ends exactly at the bound time.
   */
  public static final String GET_ITEM_USER_SESSION_IDS_WITH_VALIDITY_GREATER_THAN_STM = "select session_id from gw_item_user_sessions where " + 
                                                                                         "username = ? and item_id = ? and valid_until >= ?";
  
  private static final String USER_SESSION_FRAGMENT;
  
  public static final String GET_ITEM_USER_SESSION_STM = "select session_id, username, item_id, session_name, user_account_id, item_account_id, "+
                                                         "created, modified, valid_until, is_terminated from gw_item_user_sessions where session_id = ? and username = ? and item_id = ?";

  /**
   * Leaves item id out of the key, so one session id and username can return a row per item.
   */
  public static final String GET_ITEM_USER_SESSION_BY_SESSIONID_USERNAME_STM = "select session_id, username, item_id, session_name, user_account_id, item_account_id, "+
                                                         "created, modified, valid_until, is_terminated from gw_item_user_sessions where session_id = ? and username = ?";


  public static final String GET_ITEM_USER_SESSIONS_WITH_VALIDITY_GREATER_THAN_STM = "select session_id, username, item_id, session_name, "+
          "user_account_id, item_account_id, created, modified, valid_until, is_terminated from gw_item_user_sessions where " +
          "username = ? and item_id = ? and valid_until >= ?";
  
  /**
   * Parameters: username, expiry flag, keyword flag, LIKE pattern, type flag. Each flag is 1=? OR,
   * so 1 drops its filter; with the expiry flag at 0, only provisions with no end_date, or one
   * after now, count.
   */
  public static final String GET_LBU_USER_LICENSED_ITEM_IDS = "SELECT iu.item_id " +
          "FROM gw_item_users iu " +
          "INNER JOIN gw_item_provisions ip ON (iu.item_id = ip.item_id AND iu.purchaser_account_id = ip.purchaser_account_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE iu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))";

  public static final String GET_NUM_LBU_USER_LICENSED_ITEM_IDS = "SELECT count(*) " +
          "FROM gw_item_users iu " +
          "INNER JOIN gw_item_provisions ip ON (iu.item_id = ip.item_id AND iu.purchaser_account_id = ip.purchaser_account_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE iu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))";

  /**
   * Takes the same parameters as GET_LBU_USER_LICENSED_ITEM_IDS, but here the item reaches the
   * user through group membership, and the group's account must be the provision's purchaser.
   */
  public static final String GET_LBO_USER_LICENSED_ITEM_IDS = "SELECT ig.item_id " +
          "FROM gw_items_groups ig " +
          "INNER JOIN gw_groups_users AS gu ON ig.group_id = gu.group_id " +
          "INNER JOIN gw_groups AS g ON g.id = ig.group_id " +
          "INNER JOIN gw_item_provisions ip ON (g.account_id = ip.purchaser_account_id AND ig.item_id = ip.item_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE gu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))";

  public static final String GET_NUM_LBO_USER_LICENSED_ITEM_IDS = "SELECT count(*) " +
          "FROM gw_items_groups ig " +
          "INNER JOIN gw_groups_users AS gu ON ig.group_id = gu.group_id " +
          "INNER JOIN gw_groups AS g ON g.id = ig.group_id " +
          "INNER JOIN gw_item_provisions ip ON (g.account_id = ip.purchaser_account_id AND ig.item_id = ip.item_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE gu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))";
          
  /**
   * Takes ten parameters: the five of the group path followed by the five of the direct path, with
   * $types replaced in both halves. UNION removes duplicate item ids, so an item licensed both
   * ways appears once.
   */
  public static final String GET_ALL_USER_LICENSED_ITEM_IDS = 
          "SELECT ig.item_id " +
          "FROM gw_items_groups ig " +
          "INNER JOIN gw_groups_users AS gu ON ig.group_id = gu.group_id " +
          "INNER JOIN gw_groups AS g ON g.id = ig.group_id " +
          "INNER JOIN gw_item_provisions ip ON (g.account_id = ip.purchaser_account_id AND ig.item_id = ip.item_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE gu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))" +
          "UNION "+
          "SELECT iu.item_id " +
          "FROM gw_item_users iu " +
          "INNER JOIN gw_item_provisions ip ON (iu.item_id = ip.item_id AND iu.purchaser_account_id = ip.purchaser_account_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE iu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))";

  /**
   * Counts distinct ids over the same union, so an item reached both through a group and directly
   * counts 1 here, while the two separate count queries give 1 each.
   */
  public static final String GET_ALL_NUM_USER_LICENSED_ITEM_IDS =
          "SELECT count(*) FROM (" +
          "SELECT ig.item_id " +
          "FROM gw_items_groups ig " +
          "INNER JOIN gw_groups_users AS gu ON ig.group_id = gu.group_id " +
          "INNER JOIN gw_groups AS g ON g.id = ig.group_id " +
          "INNER JOIN gw_item_provisions ip ON (g.account_id = ip.purchaser_account_id AND ig.item_id = ip.item_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE gu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))" +
          "UNION "+
          "SELECT iu.item_id " +
          "FROM gw_item_users iu " +
          "INNER JOIN gw_item_provisions ip ON (iu.item_id = ip.item_id AND iu.purchaser_account_id = ip.purchaser_account_id) " +
          "INNER JOIN gw_items i ON (ip.item_id = i.id) " +
          "WHERE iu.username = ? AND (1 = ? OR (ip.end_date IS NULL OR ip.end_date > now())) AND (1=? OR i.reserved_type_keywords LIKE ?) AND (1=? OR i.iteminfo_type in ($types))"+
          ") AS userLicensedItemsCount";

  private static final String CRON_JOB_FRAGMENT;

  /**
   * A job is due when it has never started, or when last_start plus run_interval_seconds is at or
   * before now, computed with MySQL date_add. Example: last_start 10:00 with 300 seconds is due
   * from 10:05.
   */
  public static final String GET_CRON_JOBS_TO_RUN_STM = "select cron_job_id, cron_job_type, cron_job_body, run_interval_seconds, last_start, generation from gw_cron_jobs where " + 
                                                        "last_start is null or date_add(last_start, interval run_interval_seconds second) <= now()";
  public static final String GET_CRON_JOB_BY_ID_STM = "select cron_job_id, cron_job_type, cron_job_body, run_interval_seconds, last_start, generation from gw_cron_jobs where " + 
                                                        "cron_job_id = ?";
  
  /**
   * Claims a run only if generation still equals the bound value. If two runners both read 7 and
   * bind 7, the first sets it to 8 and gets an update count of 1; the second matches no row and
   * gets 0. Parameters are last_start, job id and the expected generation.
   */
  public static final String UPDATE_CRON_JOB_LAST_START_WITH_GENERATION_STM = "update gw_cron_jobs set last_start = ?, generation = generation + 1 where cron_job_id = ? and generation = ?";
  /**
   * Sets last_start without checking or incrementing generation.
   */
  public static final String UPDATE_CRON_JOB_LAST_START_STM = "update gw_cron_jobs set last_start = ? where cron_job_id = ?";
  
  /**
   * created and modified are both now(); the statement has four placeholders.
   */
  public static final String CREATE_ROLE_STM =
          "INSERT INTO gw_roles (id, name, description, account_id, created, modified) "+
          "values (?,?,?,?,now(),now())";
  
  /**
   * Takes five parameters: name, description and the new account_id, then id and the current
   * account_id. The != internal test keeps rows with that account id from being changed here.
   */
  public static final String UPDATE_ROLE_STM =
          "UPDATE gw_roles SET name = ?, description = ?, account_id = ?, modified = now() WHERE id = ? and account_id = ? and account_id != 'internal'";
  
  /**
   * Returns the account's roles plus every role whose account id is the literal internal.
   */
  public static final String GET_ACT_ROLES_STM =
          "SELECT id, name, description, account_id, created, modified " +
                  "FROM gw_roles "+
                  "WHERE account_id = ? or account_id='internal'";
  /**
   * The LEFT JOIN keeps roles that have no privileges row, returning null privileges for them.
   */
  public static final String GET_ACT_ROLES_WITH_PRIVILEGES_STM =
          "SELECT r.id, r.name, r.description, r.account_id, r.created, r.modified, rp.privileges " +
                  "FROM gw_roles r "+
                  "LEFT JOIN gw_roles_privileges rp ON r.id = rp.id "+
                  "WHERE account_id = ? or account_id='internal'";
  
  public static final String GET_NUM_ACT_ROLES_STM =
          "SELECT count(1) " +
                  "FROM gw_roles "+
                  "WHERE account_id = ? or account_id='internal'";
  
  /**
   * Finds the role only if it belongs to the bound account or to internal.
   */
  public static final String GET_ROLE_STM =
          "SELECT id, name, description, account_id, created, modified " +
                  "FROM gw_roles "+
                  "WHERE id = ? and (account_id = ? or account_id='internal')";
  
  /**
   * Uses the same guard as UPDATE_ROLE_STM: rows with account id internal are not deleted.
   */
  public static final String DELETE_ROLE_STM =
          "DELETE FROM gw_roles "+
          "WHERE id = ? and account_id = ? and account_id != 'internal'";
  
  /**
   * Compares the bound role id with the role column stored on the user.
   */
  public static final String GET_NUM_USERS_ROLE_STM =
          "SELECT count(1) " +
                  "FROM gw_users "+
                  "WHERE role = ? and account_id = ?";
  
  public static final String GET_USERS_IN_ROLE_STM =
          "SELECT username " +
                  "FROM gw_users "+
                  "WHERE role = ? and account_id = ?";
  
  /**
   * Privileges are stored per role id in one column, and UPDATE_ROLE_PRIV_STM replaces that column
   * whole.
   */
  public static final String CREATE_ROLE_PRIV_STM =
          "INSERT INTO gw_roles_privileges (id, privileges) " +
                  "values (?,?)";
  
  public static final String UPDATE_ROLE_PRIV_STM =
          "UPDATE gw_roles_privileges SET privileges = ? WHERE id = ?";
  
  public static final String GET_ROLE_PRIV_STM =
          "SELECT id,privileges "+
          "FROM gw_roles_privileges "+
          "WHERE id = ?";
  public static final String DELETE_ROLE_PRIV_STM =
          "DELETE FROM gw_roles_privileges "+
          "WHERE id = ?";
  
  // ACCOUNT CONTACT STM
  public static final String GET_ACT_CONTACTS_STM =
          "SELECT username " +
          "FROM gw_accounts_contacts " +
          "WHERE account_id = ? and contact_type = ?";
  /**
   * Returns one row with the count of contacts of the given type for the account.
   */
  public static final String GET_NUM_ACT_CONTACT_STM =
          "SELECT count(*) " +
                  "FROM gw_accounts_contacts " +
                  "WHERE account_id = ? and contact_type = ?";
  /**
   * Removes every contact of that type for the account, whereas DELETE_ACT_CONTACT_STM removes one
   * username.
   */
  public static final String DELETE_ACT_CONTACTS_STM =
          "DELETE FROM gw_accounts_contacts " +
                  "WHERE account_id = ? and contact_type = ?";
  public static final String DELETE_ACT_CONTACT_STM =
          "DELETE FROM gw_accounts_contacts " +
                  "WHERE account_id = ? and username = ? and contact_type = ?";
  
  public static final String INSERT_ACT_CONTACTS_STM =
          "INSERT INTO gw_accounts_contacts (account_id, username, contact_type) " +
                  "VALUES (?,?,?)";
  
  /**
   * Reads the token from gw_users_security, so a user without that row returns no row.
   */
  public static final String GET_GW_USER_MFA_KEY_STM = "SELECT mfa_token FROM gw_users_security WHERE username = ?";
  public static final String SET_GW_USER_MFA_KEY_STM = "UPDATE gw_users_security SET mfa_token = ? WHERE username = ?";
  public static final String SET_GW_USER_MFA_STATUS_STM = "UPDATE gw_users SET mfa_enabled = ? WHERE username = ?";

  public static final String SET_GW_ACCOUNT_MFA_STATUS_STM = "UPDATE gw_accounts SET mfa_enabled = ? WHERE id = ?";
  /**
   * mfa_enabled = 1 treats the column as a number; users with any other value are not returned.
   */
  public static final String GET_ACT_MFA_USERS_STM = "SELECT username FROM gw_users WHERE account_id = ? and mfa_enabled = 1";

  /**
   * The subquery yields the account id only while the account's mfa_enabled is 0. Otherwise it
   * yields nothing, account_id = null is never true, and no user changes. Parameters are the new
   * value and the account id.
   */
  public static final String RESET_GW_USERS_MFA_STATUS_STM = "UPDATE gw_users SET mfa_enabled = ? WHERE account_id = (select id from gw_accounts where id = ? and mfa_enabled = 0)";
  /**
   * Uses the same gate as the status reset: tokens are overwritten only for users of the bound
   * account while its mfa_enabled is 0.
   */
  public static final String RESET_GW_USERS_MFA_KEYS_STM = "UPDATE gw_users_security SET mfa_token = ? " +
                                                           "WHERE username in (select username from gw_users u inner join gw_accounts a on u.account_id = a.id where a.id = ? and a.mfa_enabled = 0)";




  /**
   * Nine columns and nine placeholders; created is left to the table, and modified is set on
   * update.
   */
  public static final String CREATE_PASSWORD_POLICY = "INSERT INTO gw_accounts_password_policy (account_id, min_length, min_upper, min_lower, min_letter, min_digit, min_other, expiration, history) VALUES (?,?,?,?,?,?,?,?,?)";
  /**
   * Binds the eight policy values, then account_id.
   */
  public static final String UPDATE_PASSWORD_POLICY = "UPDATE gw_accounts_password_policy SET min_length = ?, min_upper = ?, min_lower = ?, min_letter = ?, min_digit = ?, min_other = ?, expiration = ?, history = ?, modified = now() WHERE account_id = ?";
  public static final String GET_PASSWORD_POLICY = "SELECT account_id, min_length, min_upper, min_lower, min_letter, min_digit, min_other, expiration, history, created, modified FROM gw_accounts_password_policy WHERE account_id = ?";
  public static final String DELETE_PASSWORD_POLICY = "DELETE FROM gw_accounts_password_policy WHERE account_id = ?";

  /**
   * Returns every stored entry of the user, each with its own salt.
   */
  public static final String GET_USER_PASSWORD_HISTORY = "SELECT sha_password, pwd_salt, created FROM gw_users_password_history WHERE username = ?";
  public static final String INSERT_USER_PASSWORD_HISTORY = "INSERT INTO gw_users_password_history (username, sha_password, pwd_salt, created) VALUES (?,?,?,?)";
  public static final String GET_PASSWORD_SALTS = "SELECT pwd_salt FROM gw_users_password_history WHERE username = ?";
  /**
   * $passwords is replaced with text before preparing. The query returns one row per matching
   * stored hash, and none when no listed value equals a stored sha_password.
   */
  public static final String IS_PREVIOUS_PASSWORD = "SELECT 1 FROM gw_users_password_history WHERE username = ? AND sha_password in ($passwords)";
  /**
   * INSERT ... SELECT copies the current hash and salt from gw_users, with now() as created; a
   * username with no user row inserts nothing.
   */
  public static final String COPY_PASSWORD_TO_HISTORY = "INSERT INTO gw_users_password_history (username, sha_password, pwd_salt, created) (SELECT username, sha_password, pwd_salt, now() FROM gw_users WHERE username = ?)";
  /**
   * Parameters are username, username, N, N. It keeps the newest N entries by deleting those older
   * than the oldest of them: with entries t1 to t5 and N 3, the newest are t5, t4 and t3, so t1
   * and t2 go. With N 0 the subquery is empty and its min is null, but 0 = 0 still makes every
   * entry go. Entries tied with the oldest kept one stay. The derived table t lets MySQL apply
   * LIMIT and read the table it deletes from.
   */
  public static final String DELETE_USER_PASSWORD_HISTORY = "DELETE FROM gw_users_password_history WHERE username = ? AND (created < (SELECT min(created) FROM (SELECT created FROM gw_users_password_history WHERE username = ? ORDER BY created DESC LIMIT ?) t) OR 0 = ?)";

  /**
   * COALESCE turns a null pwd_exp into a far-future value, so users with no expiry are updated
   * too, while users whose expiry has already passed keep it. Parameters are the new expiry and
   * account_id.
   */
  public static final String UPDATE_ORG_PASSWORD_EXPIRATION = "UPDATE gw_users_security SET pwd_exp = ? WHERE username in (SELECT username FROM gw_users WHERE account_id = ?) AND COALESCE(pwd_exp, '2100-01-01') > now()";


  /**
   * Four columns and four placeholders.
   */
  public static final String CREATE_FORGOT_PASSWORD_SESSION_STM = "INSERT INTO gw_forgot_password_sessions (id, username, relay_state, valid_until) values(?,?,?,?)";
  public static final String DELETE_FORGOT_PASSWORD_SESSION_STM = "DELETE FROM gw_forgot_password_sessions WHERE id = ?";
  public static final String GET_FORGOT_PASSWORD_SESSION_BY_ID_STM = "SELECT id, username, relay_state, valid_until FROM gw_forgot_password_sessions WHERE id = ?";
  public static final String GET_FORGOT_PASSWORD_SESSION_BY_USERNAME_STM = "SELECT id, username, relay_state, valid_until FROM gw_forgot_password_sessions WHERE username = ?";
  /**
   * Keyed by username, so it replaces the session id itself along with relay_state and
   * valid_until.
   */
  public static final String UPDATE_FORGOT_PASSWORD_SESSION_BY_USERNAME_STM = "UPDATE gw_forgot_password_sessions SET id = ?, relay_state = ?, valid_until = ? WHERE username = ?";
  
  private static final String ITEM_DEPENDENCY_FRAGMENT;
  
  /**
   * Rows point from from_item to to_item; this query returns the outgoing links of one item.
   */
  public static final String GET_ITEM_DEPENDENCIES_FOR = "select "+
          " id, from_item, from_type, to_item, to_type, created, modified "+
          " from gw_item_dependencies where from_item = ?";

  public static final String GET_NUM_ITEM_DEPENDENCIES_FOR = "select count(*) from gw_item_dependencies where from_item = ?";

  /**
   * Returns incoming links: rows whose to_item is the bound id.
   */
  public static final String GET_ITEM_DEPENDENTS_TO = "select "+
          " id, from_item, from_type, to_item, to_type, created, modified "+
          " from gw_item_dependencies where to_item = ?";

  /**
   * Return rows from the table where 'to_item' does not refer to an item in the gw_items
   * table
   */
  public static final String GET_ITEM_DEPENDENCIES_ORPHANED =
          "select "+
          " id, from_item, from_type, to_item, to_type, created, modified "+
          " from gw_item_dependencies" +
          " WHERE to_type = 'id' AND to_item NOT in (SELECT id FROM gw_items)";

  /**
   * Return count of rows from the table where 'to_item' does not refer to an item in the gw_items
   * table
   */
  public static final String GET_NUM_ITEM_DEPENDENCIES_ORPHANED =
          "SELECT count(*) " +
          "FROM gw_item_dependencies" +
          " WHERE to_type = 'id' AND to_item NOT in (SELECT id FROM gw_items)";


  /**
   * Seven columns and seven placeholders, with created and modified bound rather than taken from
   * the database clock.
   */
  public static final String ADD_ITEM_DEPENDENCY = "INSERT INTO gw_item_dependencies " +
          "(id, from_item, from_type, to_item, to_type, created, modified) values (?, ?, ?, ?, ?, ?, ?)";
  
  /**
   * Removes the link between one pair; DELETE_ALL_DEPENDENCIES_FOR_ITEM removes all of an item's
   * outgoing links.
   */
  public static final String DELETE_ITEM_DEPENDENCY = "DELETE from gw_item_dependencies WHERE from_item = ? AND to_item = ?";

  public static final String DELETE_ALL_DEPENDENCIES_FOR_ITEM = "DELETE from gw_item_dependencies WHERE from_item = ?";

  /**
   * Returns the latest rebuild row for the account; account_id is bound twice. If two rows share
   * the latest created time, both come back.
   */
  public static final String GET_ITEM_DEPENDENCIES_REBUILD_STATUS = "select id, hostname, account_id, status, created " +
          "from gw_item_dependencies_rebuild_status where account_id = ? and created = " +
          "(select max(created) from gw_item_dependencies_rebuild_status where account_id = ?)";

  public static final String GET_ITEM_DEPENDENCIES_REBUILD_STATUS_FOR_RUN = "select id, hostname, account_id, status, created " +
          "from gw_item_dependencies_rebuild_status where id = ?";
  
  public static final String INSERT_ITEM_DEPENDENCIES_REBUILD_STATUS = "INSERT INTO gw_item_dependencies_rebuild_status " +
          "(id, hostname, account_id, status, created) values (?, ?, ?, ?, ?)";

  /**
   * Keyed by hostname and account, so each host keeps its own status row per account.
   */
  public static final String DELETE_ITEM_DEPENDENCIES_REBUILD_STATUS = "DELETE from gw_item_dependencies_rebuild_status " +
          "WHERE hostname = ? and account_id = ?";

  public static final String UPDATE_ITEM_DEPENDENCIES_REBUILD_STATUS = "UPDATE gw_item_dependencies_rebuild_status SET status = ? " +
          "WHERE hostname = ? and account_id = ?";



  public static final String GET_ITEM_RES_STM = "SELECT resource_key, item_id, resource_size, created FROM gw_items_resources " +
          "WHERE resource_key = ? AND item_id = ?";
  public static final String GET_ALL_ITEM_RES_STM = "SELECT resource_key, item_id, resource_size, created FROM gw_items_resources " + "WHERE item_id = ?";

  /**
   * Can also rename a resource: it binds the new key and new size, then the item id and the old
   * key.
   */
  public static final String UPDATE_ITEM_RES_ACCESS_STM = "UPDATE gw_items_resources SET resource_key = ?, resource_size = ? WHERE item_id = ? AND resource_key = ?";
  public static final String CREATE_ITEM_RES_STM = "INSERT INTO gw_items_resources (resource_key, item_id, resource_size) values (?,?,?)";
  public static final String DEL_ITEM_RES_STM = "DELETE FROM gw_items_resources WHERE resource_key = ? AND item_id = ?";
  public static final String DEL_ALL_ITEM_RES_STM = "DELETE FROM gw_items_resources WHERE item_id = ?";
  /**
   * sum over an item with no resources is null, not 0.
   */
  public static final String GET_ITEM_RES_SIZE_STM = "SELECT sum(resource_size) from gw_items_resources WHERE item_id = ?";
  public static final String GET_ITEM_NUM_RES_STM = "SELECT count(0) FROM gw_items_resources WHERE item_id = ?";

  /**
   * Six columns and six placeholders, with created bound.
   */
  public static final String CREATE_ITEM_ORG_ENTITLEMENT_SIGNATURES_STM = "INSERT INTO gw_item_org_entitlements_signatures (item_id, account_id, " +
                                                             "purchaser_account_id, org_entitlements, signature, created) values(?,?,?,?,?,?)";

  private static final String ENTITLEMENT_SIGNATURE_FRAGMENT;

  public static final String GET_ITEM_ORG_ENTITLEMENTS_SIGNATURES_STM = "select org_entitlements, signature, created " +
                                                             "from gw_item_org_entitlements_signatures where item_id = ? and purchaser_account_id = ?";

  public static final String DELETE_ITEM_ORG_ENTITLEMENTS_SIGNATURES_STM = "DELETE FROM gw_item_org_entitlements_signatures where item_id = ? and purchaser_account_id = ?";

  
  public static final String UPD_ACT_CREDIT_ASSIGNMENTS_STM = "UPDATE gw_accounts SET credit_assignments = ? WHERE id = ?";

  public static final String GET_ACT_USERNAMES_IN_STM = "SELECT username FROM gw_users WHERE account_id = ? and username in ($usernames)";


  public static final String UPD_ACT_DEFAULT_CREDIT_STM = "UPDATE gw_accounts SET default_user_credit_assignment = ? WHERE id = ?";

  /**
   * Parameters are a mode string, org_id and id. Binding the string a with an org returns that
   * org's rows plus any row with the bound id; any other mode string leaves only the id match.
   */
  public static final String GET_HISTORY_STM = "SELECT id, id_type, org_id, owner, actor, ip, action, created, request, reqid, data FROM gw_audit " +
          "WHERE ('a' = ? and org_id = ?) or id = ?";
  /**
   * Bound like GET_HISTORY_STM.
   */
  public static final String GET_NUM_HISTORY_STM = "SELECT count(*) FROM gw_audit WHERE ('a' = ? and org_id = ?) or id = ?";

  /**
   * Seven columns but five placeholders: created and modified are now(), so access_key binds
   * fourth and account_id fifth.
   */
  public static final String CREATE_JOB_STM = "INSERT INTO gw_jobs (id, definition, status, created, modified, access_key, account_id) VALUES (?,?, ?, now(), now(), ?, ?)";
  /**
   * Every job read and update also requires account_id, so a job id alone does not reach another
   * account's job.
   */
  public static final String GET_JOB_STM = "SELECT id, definition, status, messages, result, created, modified, access_key, account_id FROM gw_jobs WHERE account_id = ? and id = ?";
  public static final String UPDATE_JOB_STATUS_STM = "UPDATE gw_jobs SET status = ?, modified=now() WHERE account_id = ? and id = ?";
  public static final String UPDATE_JOB_MSG_STM = "UPDATE gw_jobs SET messages = ?, modified=now() WHERE account_id = ? and id = ?";
  public static final String UPDATE_JOB_RESULT_STM = "UPDATE gw_jobs SET result = ?,modified=now() WHERE account_id = ? and id = ?";

  public static final String DELETE_JOB_STM = "DELETE FROM gw_jobs WHERE account_id = ? and id = ?";
  /**
   * Deletes the account's jobs whose last modification is before the bound time.
   */
  public static final String PURGE_JOBS_STM = "DELETE FROM gw_jobs WHERE account_id = ? and MODIFIED < ?";

  /**
   * Finds the other users sharing the bound user's link_id, with the username bound twice. When
   * that link_id is null the comparison is never true, so the result is empty.
   */
  public static final String GET_LINKED_USERS_STM = "SELECT a.username, email, organization, fullname, access, created," +
                                                    "modified, account_id, role, provider, disabled, culture, " +
                                                    "region, thumbnail, idp_user_name, level, link_id, user_type, account_admin_disabled, dp_status, " +
                                                    "cs_disabled FROM gw_users a " +
                                                    "LEFT JOIN gw_users_metadata b ON a.username = b.username WHERE " +
                                                    "link_id = (SELECT link_id FROM gw_users WHERE username = ?) " +
                                                    "AND a.username <> ?";

  /**
   * Counts the same users as GET_LINKED_USERS_STM with the same two parameters, so a null link_id
   * gives 0.
   */
  public static final String GET_LINKED_USERS_NUM_STM = "SELECT count(*) FROM gw_users WHERE " +
                                                        "link_id = (SELECT link_id FROM gw_users WHERE username = ?) " +
                                                        "AND username <> ?";
  
  public static final String GET_USER_LINK_ID_STM = "SELECT link_id FROM gw_users WHERE username = ?";
  /**
   * Skips null link ids and matches across accounts, so several rows can come back.
   */
  public static final String GET_LINK_ID_FOR_IDP_USER_AND_PROVIDER_STM = "SELECT link_id FROM gw_users u " +
          "WHERE u.idp_user_name = ? AND provider = ? AND link_id is not null";
  public static final String GET_LINK_ID_FOR_IDP_USER_PROVIDER_ACCOUNTID_STM = "SELECT link_id FROM gw_users " +
                                                        "WHERE idp_user_name = ? AND provider = ? AND account_id = ? AND link_id is not null";
  
  
  public static final String GET_NUM_OF_USERS_IN_A_LINK_STM = "SELECT count(*) FROM gw_users WHERE link_id = ?";
  
  /**
   * $usernames is replaced with text before preparing; the single placeholder binds the new
   * link_id.
   */
  public static final String UPDATE_GW_USERS_LINK_ID_IN_A_BATCH_STM = "UPDATE gw_users SET link_id = ? WHERE username IN ($usernames)";
  public static final String UPD_ITEM_CATEGORIES_STM = "UPDATE gw_items SET categories = ? WHERE id = ?";
  public static final String UPD_ACT_HAS_CATEGEORY_SCHEMA_STM = "UPDATE gw_accounts SET category_schema = ? WHERE id = ?";
  public static final String UPD_GRP_HAS_CATEGEORY_SCHEMA_STM = "UPDATE gw_groups SET category_schema = ? WHERE id = ?";
  public static final String UPD_GRP_ITEM_CATEGORIES_STM = "UPDATE gw_items_groups SET categories = ? WHERE item_id = ? AND group_id = ?";


  /**
   * Returns only tokens still valid by the database clock; parameters are username and token_type.
   */
  public static final String FETCH_USER_REVOKED_TOKENS_STM = "SELECT token_id FROM gw_users_revoked_tokens WHERE username = ? AND token_type = ? AND valid_until > now()";
  public static final String ADD_USER_REVOKED_TOKEN_STM = "INSERT INTO gw_users_revoked_tokens (username, token_type, token_id, valid_until) values (?,?,?,?)";
  /**
   * Deletes by a bound time rather than by now().
   */
  public static final String PURGE_INVALID_USER_REVOKED_TOKEN_STM = "DELETE FROM gw_users_revoked_tokens WHERE valid_until < ?";

  public static final String ADD_ACCOUNT_APPROVED_APP_STM = "INSERT INTO gw_accounts_approved_apps (account_id, item_id, app_properties) values(?,?,?)";
  public static final String UPDATE_ACCOUNT_APPROVED_APP_STM = "UPDATE gw_accounts_approved_apps SET app_properties = ? WHERE account_id = ? AND item_id = ? ";
  public static final String DELETE_ACCOUNT_APPROVED_APP_STM = "DELETE FROM gw_accounts_approved_apps WHERE account_id = ? AND item_id = ?";
  public static final String GET_ACCOUNT_APPROVED_APPS_STM = "SELECT * FROM gw_accounts_approved_apps WHERE account_id = ?";
  /**
   * Returns a count of 0 or 1 for the account and item pair.
   */
  public static final String IS_ACCOUNT_APPROVED_APP_STM = "SELECT count(*) FROM gw_accounts_approved_apps WHERE account_id = ? AND item_id = ?";
  
  /**
   * Matches privileges with LIKE against the JSON text as stored, so it relies on
   * allowedPrivileges coming before deniedPrivileges and on no spaces around the colons. An equal
   * document serialized differently would not match. Users are joined to roles on both the role id
   * and the account.
   */
  public static final String GET_ACCT_USERS_WITH_MARKETPLACE_PURCHASE_TRIAL_PRIVS =
          "SELECT u.username " +
          "FROM gw_roles r " +
          "INNER JOIN gw_roles_privileges rp on r.id = rp.id " +
          "AND (rp.privileges like '{\"allowedPrivileges\":[%marketplace:admin:purchase%],\"deniedPrivileges\":[%]}' " +
          "OR rp.privileges like '{\"allowedPrivileges\":[%marketplace:admin:startTrial%],\"deniedPrivileges\":[%]}') " +
          "INNER JOIN gw_users u on u.role = r.id AND u.account_id = r.account_id " +
          "WHERE u.account_id= ?";

  static {
    // Each blank final is assigned exactly once here, as the compiler requires. None of these
    // lines reads another field, so their order does not matter.
    BASE_FRAGMENT = decode("");
    CRON_JOB_FRAGMENT = decode("");
    ENTITLEMENT_SIGNATURE_FRAGMENT = decode("");
    USER_ENTITLEMENT_FRAGMENT = decode("");
    USER_SESSION_FRAGMENT = decode("");
    CORE_FRAGMENT = decode("");
    ITEM_DEPENDENCY_FRAGMENT = decode("");
    ORG_ENTITLEMENT_FRAGMENT = decode("");
    COMMON_FRAGMENT = decode("");
    ITEM_PROVISION_FRAGMENT = decode("");
    SHARED_FRAGMENT = decode("");
    PROVISION_USER_FRAGMENT = decode("");
    GENERAL_FRAGMENT = decode("");
    // Joins decoded pieces with GWNotificationTargetType.user, which string concatenation turns
    // into text through String.valueOf. The result is built once, at class initialization.
    GET_USER_NOTIFS_STM = decode("") + GWNotificationTargetType.user + decode("") + decode("");
    // Built the same way, ending in a literal. The concatenated result is not passed through
    // intern, unlike what decode returns.
    DEL_USER_NOTIFS_STM = decode("") + GWNotificationTargetType.user + "";
  }

  // Reverses the per-character XOR with the repeating key 14, 27, 17, 29, 120
  private static String decode(String encoded) {
    // toCharArray returns a new array, so the loop edits a copy and the caller's string is left
    // unchanged.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // The key cycles every five characters: indexes 0, 5 and 10 use 14, and index 7 uses 17
      // because 7 % 5 is 2. index is never negative, so the remainder stays between 0 and 4.
      switch (index % 5) {
        case 0:
          key = 14;
          break;
        case 1:
          key = 27;
          break;
        case 2:
          key = 17;
          break;
        case 3:
          key = 29;
          break;
        // Catches remainder 4, the only value left, and also lets the compiler see that key is
        // assigned on every path.
        default:
          key = 120;
          break;
      }
      // The char widens to int for the XOR and is cast back. Every key is below 128, so only the
      // low seven bits can change: a value of 65 at index 0 becomes 65 ^ 14 = 79. Applying the
      // same key again restores 65, so one routine serves both directions.
      chars[index] = (char) (chars[index] ^ key);
    }
    // intern returns the pooled instance, so equal results share one object.
    return new String(chars).intern();
  }
}
