package com.esri.gw.db;

import com.esri.gw.GWException;
import com.esri.gw.data.GWComment;
import com.esri.gw.data.GWNotification;
import com.esri.gw.data.GWNotificationTargetType;
import com.esri.gw.data.GWNotificationType;
import com.esri.gw.data.GWRating;
import com.esri.gw.data.GWRelationship;
import com.esri.gw.logging.PortalLogger;
import com.esri.gw.resource.Messages;
import com.esri.gw.util.json.JSONObject;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Database access for folders, notifications, comments, ratings and relationships. Each method
 * binds its arguments into a prepared statement and runs it against the configured data source.
 * Any failure, including parse errors on returned rows, is rethrown as GWException with the
 * original cause.
 */
public class GWDatabaseImpl implements GWDatabase {
  private DataSource dataSource;
  private ItemViewProvider itemViewProvider;
  /**
   * Indexed table of query text and message keys. On failure, a method uses one entry as both the
   * error code and the message key.
   */
  private static final String[] strings;

  @Override
  public boolean deleteUserFolder(String username, String folderId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[65]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, folderId);
      // True only if at least one row was deleted. A missing folder yields false, not an
      // exception.
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      // Update methods log the cause at debug level before rethrowing. The query methods in this
      // class do not.
      PortalLogger.debug(e);
      throw new GWException(strings[64], Messages.getMessage(strings[64], username, folderId), e);
    }
    return deleted;
  }

  @Override
  public boolean doesUserFolderExist(String username, String folderId) {
    boolean exists = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[569]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, folderId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());

      // The query is expected to return at least one row, with a count in the first column. A null
      // result means false, but an empty result array fails on rs[0], and that failure is rethrown
      // as GWException.
      exists = rs != null && Integer.parseInt(rs[0][0]) > 0;
    } catch (Exception e) {
      throw new GWException(strings[568], Messages.getMessage(strings[568], folderId, username), e);
    }
    return exists;
  }

  @Override
  public boolean doesUserFolderTitleExist(String username, String folderTitle) {
    boolean exists = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[345]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, folderTitle);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());

      // This works like the folder id check: the first column of the first row is parsed as a
      // count, and any value of 1 or more means the title is taken.
      exists = rs != null && Integer.parseInt(rs[0][0]) > 0;
    } catch (Exception e) {
      throw new GWException(strings[344], Messages.getMessage(strings[344], folderTitle, username), e);
    }
    return exists;
  }

  @Override
  public boolean createNotification(GWNotification n) {
    boolean created = false;
    try {
      JSONObject notifData = n.getData();
      PreparedStatementData pstd = new PreparedStatementData(5);
      pstd.setQueryStr(strings[449]);
      pstd.addParameter(0, n.getId());
      // The type is stored by its toString() and read back with GWNotificationType.valueOf, so
      // that text must match the constant name exactly or later reads of this row fail. The same
      // applies to the target type on the next parameter.
      pstd.addParameter(1, n.getType().toString());
      pstd.addParameter(2, n.getTarget());
      pstd.addParameter(3, n.getTargetType().toString());
      // A missing data object is stored as SQL null rather than as an empty JSON text.
      pstd.addParameter(4, notifData == null ? null : notifData.toString());
      created = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[448], Messages.getMessage(strings[448], n.toString()), e);
    }
    return created;
  }

  @Override
  public List<GWNotification> getUserNotifications(String user) {
    List<GWNotification> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(DbConstants.GET_USER_NOTIFS_STM);
      pstd.addParameter(0, user);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // A null or empty result gives an empty list, never null.
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);

        // Columns are read by position: id, type, target, target type, data, created. Any change
        // to the query's select list must keep this order.
        for (String[] row : rs) {
          GWNotification n = new GWNotification();
          n
              .setId(row[0])
              .setType(GWNotificationType.valueOf(row[1]))
              .setTarget(row[2])
              .setTargetType(GWNotificationTargetType.valueOf(row[3]));

          // A null data column stays null. Any other value must parse as JSON, or the whole call
          // fails.
          n.setData(row[4] == null ? null : new JSONObject(row[4]));

          // Timestamp.valueOf needs the JDBC escape form, such as "2000-01-02 03:04:05.0". A null
          // or differently formatted value throws, and one bad row aborts the whole list.
          n.setCreated(Timestamp.valueOf(row[5]));
          list.add(n);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      // This message is built by plain concatenation with the user name, not through Messages like
      // the other failures.
      throw new GWException(strings[200] + user, e);
    }
    return list;
  }

  @Override
  public GWNotification getNotification(String notificationId) {
    GWNotification n = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[167]);
      pstd.addParameter(0, notificationId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // No matching row leaves the result null.
      if (rs != null && rs.length != 0) {
        String[] row = rs[0];
        n = new GWNotification();
        n
            .setId(row[0])
            .setType(GWNotificationType.valueOf(row[1]))
            .setTarget(row[2])
            .setTargetType(GWNotificationTargetType.valueOf(row[3]));

        n.setData(row[4] == null ? null : new JSONObject(row[4]));

        n.setCreated(Timestamp.valueOf(row[5]));
      }
    } catch (Exception e) {
      throw new GWException(strings[166], Messages.getMessage(strings[166], notificationId), e);
    }
    return n;
  }

  @Override
  public boolean deleteNotification(String notificationId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[596]);
      pstd.addParameter(0, notificationId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[595], Messages.getMessage(strings[595], notificationId), e);
    }

    return deleted;
  }

  @Override
  public boolean deleteUserNotifications(String user) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(DbConstants.DEL_USER_NOTIFS_STM);
      pstd.addParameter(0, user);
      // True when one or more notifications were removed. A user with none gives false.
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[363], Messages.getMessage(strings[363], user), e);
    }

    return deleted;
  }

  @Override
  public boolean addComment(GWComment comment) {
    boolean added = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(4);
      pstd.setQueryStr(strings[12]);
      pstd.addParameter(0, comment.getId());
      pstd.addParameter(1, comment.getItemId());
      pstd.addParameter(2, comment.getOwner());
      pstd.addParameter(3, comment.getComment());
      added = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[11], Messages.getMessage(strings[11], comment.getComment()), e);
    }
    return added;
  }

  @Override
  public boolean updateComment(GWComment comment) {
    boolean updated = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(4);
      pstd.setQueryStr(strings[394]);
      // The comment text is bound before the id, matching the placeholder order of the update
      // statement.
      pstd.addParameter(0, comment.getComment());
      pstd.addParameter(1, comment.getId());
      updated = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      throw new GWException(strings[395], Messages.getMessage(strings[395], comment.getId()), e);
    }
    return updated;
  }

  @Override
  public boolean deleteComment(String commentId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[259]);
      pstd.addParameter(0, commentId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[258], Messages.getMessage(strings[258], commentId), e);
    }

    return deleted;
  }

  @Override
  public List<GWComment> getItemComments(String itemId) {
    List<GWComment> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[68]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        // Columns: id, item id, owner, created, comment text. Timestamp.valueOf throws on a null
        // or malformed created value, which fails the whole list.
        for (String[] row : rs) {
          GWComment c = new GWComment();
          c
              .setId(row[0])
              .setItemId(row[1])
              .setOwner(row[2])
              .setCreated(Timestamp.valueOf(row[3]))
              .setComment(row[4]);
          list.add(c);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      throw new GWException(strings[69], Messages.getMessage(strings[69], itemId), e);
    }
    return list;
  }

  @Override
  public GWComment getComment(String commentId) {
    GWComment comment = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[157]);
      pstd.addParameter(0, commentId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Only the first row is used if the query returns several.
      if (rs != null && rs.length != 0) {
        String[] row = rs[0];
        comment = new GWComment();
        comment
            .setId(row[0])
            .setItemId(row[1])
            .setOwner(row[2])
            .setCreated(Timestamp.valueOf(row[3]))
            .setComment(row[4]);
      }
    } catch (Exception e) {
      throw new GWException(strings[156], Messages.getMessage(strings[156], commentId), e);
    }
    return comment;
  }

  @Override
  public int getItemNumComments(String itemId) {
    int n = 0;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[207]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Any result other than a single row leaves the count at 0.
      if (rs != null && rs.length == 1) {
        n = Integer.parseInt(rs[0][0]);
      }
    } catch (Exception e) {
      throw new GWException(strings[206], Messages.getMessage(strings[206], itemId), e);
    }
    return n;
  }

  @Override
  public List<String> getItemCommenters(String itemId){
    List<String> commenters = new ArrayList<String>();
      try{
          PreparedStatementData pstd = new PreparedStatementData();
          pstd.setQueryStr(strings[242]);
          pstd.addParameter(0, itemId);
          String commenterRows[][] = DBUtil.doQuery(pstd, getDataSource());
          // Only the first column of each row is kept. The list is never null and stays empty when
          // nothing matches.
          if (commenterRows != null && commenterRows.length > 0){
              for(String[] commenterRow : commenterRows){
                  commenters.add(commenterRow[0]);
              }
          }
      }catch(Exception ex){
          throw new GWException(strings[243], Messages.getString(strings[243]), ex);
      }
      return commenters;
  }

  @Override
  public boolean addRating(GWRating r) {
    boolean added = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(4);
      pstd.setQueryStr(strings[362]);
      pstd.addParameter(0, r.getId());
      pstd.addParameter(1, r.getItemId());
      pstd.addParameter(2, r.getOwner());
      // The rating is bound with the FLOAT type rather than as text.
      pstd.addParameter(3, PreparedStatementData.ParameterType.FLOAT, r.getRating());
      added = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[361], Messages.getMessage(strings[361], r.getItemId()), e);
    }
    return added;
  }

  @Override
  public boolean deleteRating(String ratingId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[486]);
      pstd.addParameter(0, ratingId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[487], Messages.getMessage(strings[487], ratingId), e);
    }

    return deleted;
  }

  @Override
  public float getItemAvgRating(String itemId) {
    float avgRating = 0;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[305]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length == 1) {
        // A null average, as an aggregate gives when an item has no ratings, maps to 0. A result
        // that is not a single row also leaves 0.
        avgRating = rs[0][0] == null ? 0 : Float.parseFloat(rs[0][0]);
      }
    } catch (Exception e) {
      throw new GWException(strings[304], Messages.getMessage(strings[304], itemId), e);
    }
    return avgRating;
  }

  @Override
  public GWRating getItemUserRating(String user, String itemId) {
    GWRating rating = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[276]);
      // The item id is bound first and the user second, the reverse of the method's argument
      // order. This order must follow the placeholders in the query text.
      pstd.addParameter(0, itemId);
      pstd.addParameter(1, user);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // A user rating is built only when exactly one row comes back. Zero or several rows both
      // give null.
      if (rs != null && rs.length == 1) {
        String row[] = rs[0];
        rating = new GWRating();
        rating
            .setId(row[0])
            .setItemId(row[1])
            .setOwner(row[2])
            .setCreated(Timestamp.valueOf(row[3]))
            .setRating(Float.parseFloat(row[4]));
      }
    } catch (Exception e) {
      throw new GWException(strings[275], Messages.getMessage(strings[275], itemId, user), e);
    }
    return rating;
  }

  @Override
  public List<GWRating> getItemRatings(String itemId) {
    List<GWRating> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[508]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRating r = new GWRating();
          r
              .setId(row[0])
              .setItemId(row[1])
              .setOwner(row[2])
              .setCreated(Timestamp.valueOf(row[3]))
              .setRating(Float.parseFloat(row[4]));
          list.add(r);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      throw new GWException(strings[507], Messages.getMessage(strings[507], itemId), e);
    }
    return list;
  }

  @Override
  public int getItemNumRatings(String itemId) {
    int n = 0;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[425]);
      pstd.addParameter(0, itemId);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Any result other than a single row leaves the count at 0.
      if (rs != null && rs.length == 1) {
        n = Integer.parseInt(rs[0][0]);
      }
    } catch (Exception e) {
      throw new GWException(strings[426], Messages.getMessage(strings[426], itemId), e);
    }
    return n;
  }

  @Override
  public boolean addRelationship(GWRelationship r) {
    boolean added = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(5);
      pstd.setQueryStr(strings[124]);
      pstd.addParameter(0, r.getId());
      pstd.addParameter(1, r.getOwner());
      pstd.addParameter(2, r.getOriginItemId());
      pstd.addParameter(3, r.getDestinationItemId());
      pstd.addParameter(4, r.getRelationshipType());
      added = DBUtil.doUpdate(pstd, getDataSource()) > 0;

    } catch (Exception e) {
      PortalLogger.debug(e);
      // The message arguments are passed as an array in the order owner, origin, destination,
      // type.
      throw new GWException(
          strings[125],
          Messages.getMessage(
              strings[125],
              new String[] {
                r.getOwner(),
                r.getOriginItemId(),
                r.getDestinationItemId(),
                r.getRelationshipType()
              }),
          e);
    }
    return added;
  }

  @Override
  public boolean deleteRelationship(String relationshipId) {
    boolean deleted = false;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[475]);
      pstd.addParameter(0, relationshipId);
      deleted = DBUtil.doUpdate(pstd, getDataSource()) > 0;
    } catch (Exception e) {
      PortalLogger.debug(e);
      throw new GWException(strings[476], Messages.getMessage(strings[476], relationshipId), e);
    }
    return deleted;
  }

  @Override
  public List<GWRelationship> getDestinationItemRelationships(
      String destItemId, String relationshipType) {
    List<GWRelationship> list = null;
    try {
      PreparedStatementData pstd = null;
      // A null relationship type picks the query with only the item filter, so every type is
      // returned. A non-null type adds a second bound parameter.
      if (relationshipType == null) {
        pstd = new PreparedStatementData(1);
        pstd.setQueryStr(strings[537]);
        pstd.addParameter(0, destItemId);
      } else {
        pstd = new PreparedStatementData(2);
        pstd.setQueryStr(strings[538]);
        pstd.addParameter(0, destItemId);
        pstd.addParameter(1, relationshipType);
      }

      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // Unlike the user and item lists, this returns null rather than an empty list when nothing
      // matches, so callers must check for null.
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRelationship r = new GWRelationship();
          // Columns: id, owner, created, origin item, destination item, type. The same positions
          // are used in every relationship reader in this class.
          r
              .setId(row[0])
              .setOwner(row[1])
              .setCreated(Timestamp.valueOf(row[2]));
          r
              .setOriginItemId(row[3])
              .setDestinationItemId(row[4])
              .setRelationshipType(row[5]);
          list.add(r);
        }
      }
    } catch (Exception e) {
      throw new GWException(
          strings[539], Messages.getMessage(strings[539], destItemId, relationshipType), e);
    }
    return list;
  }

  @Override
  public List<GWRelationship> getOriginItemRelationships(
      String originItemId, String relationshipType) {
    List<GWRelationship> list = null;
    try {
      PreparedStatementData pstd = null;
      // A null relationship type means no type filter. Only the origin item id is bound then.
      if (relationshipType == null) {
        pstd = new PreparedStatementData(1);
        pstd.setQueryStr(strings[287]);
        pstd.addParameter(0, originItemId);
      } else {
        pstd = new PreparedStatementData(2);
        pstd.setQueryStr(strings[285]);
        pstd.addParameter(0, originItemId);
        pstd.addParameter(1, relationshipType);
      }
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // This also returns null, not an empty list, when no relationship matches.
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRelationship r = new GWRelationship();
          r
              .setId(row[0])
              .setOwner(row[1])
              .setCreated(Timestamp.valueOf(row[2]));
          r
              .setOriginItemId(row[3])
              .setDestinationItemId(row[4])
              .setRelationshipType(row[5]);
          list.add(r);
        }
      }
    } catch (Exception e) {
      throw new GWException(
          strings[286], Messages.getMessage(strings[286], originItemId, relationshipType), e);
    }
    return list;
  }

  @Override
  public GWRelationship getUserRelationship(
      String username, String originItemId, String destItemId, String relationshipType) {
    GWRelationship relationship = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(2);
      pstd.setQueryStr(strings[327]);
      pstd.addParameter(0, username);
      pstd.addParameter(1, originItemId);
      pstd.addParameter(2, destItemId);
      pstd.addParameter(3, relationshipType);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      // A relationship is returned only for exactly one matching row. Otherwise the result is
      // null.
      if (rs != null && rs.length == 1) {
        String row[] = rs[0];
        relationship = new GWRelationship();
        relationship
            .setId(row[0])
            .setOwner(row[1])
            .setCreated(Timestamp.valueOf(row[2]));
        relationship
            .setOriginItemId(row[3])
            .setDestinationItemId(row[4])
            .setRelationshipType(row[5]);
      }
    } catch (Exception e) {
      throw new GWException(
          strings[328],
          Messages.getMessage(strings[328], new String[] {username, originItemId, destItemId, relationshipType}),
          e);
    }
    return relationship;
  }

  @Override
  public List<GWRelationship> getUserRelationships(String username) {
    // Unlike the item relationship lookups, this list is never null.
    List<GWRelationship> list = null;
    try {
      PreparedStatementData pstd = new PreparedStatementData(1);
      pstd.setQueryStr(strings[118]);
      pstd.addParameter(0, username);
      String[][] rs = DBUtil.doQuery(pstd, getDataSource());
      if (rs != null && rs.length != 0) {
        list = new ArrayList<>(rs.length);
        for (String[] row : rs) {
          GWRelationship r = new GWRelationship();
          r
              .setId(row[0])
              .setOwner(row[1])
              .setCreated(Timestamp.valueOf(row[2]));
          r
              .setOriginItemId(row[3])
              .setDestinationItemId(row[4])
              .setRelationshipType(row[5]);
          list.add(r);
        }
      } else {
        list = new ArrayList<>();
      }
    } catch (Exception e) {
      throw new GWException(strings[119], Messages.getMessage(strings[119], username), e);
    }
    return list;
  }
}
