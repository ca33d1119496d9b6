/*
 * MyBatis mapper that inserts and deletes a BI Hive table-info snapshot for one data date, and
 * manages directory records. It looks up a user, that user's root or trash directory, or a named
 * child directory, then inserts or deletes a directory row.
 */
package com.calvatro.horse.data.dao.clusterinner;

import com.calvatro.horse.model.hue.HueDirPO;

import org.apache.ibatis.annotations.Param;

public interface ClusterInnerMapper {
    public void insertBiHiveTableInfo(String dataDt);
    public void deleteBiHiveTableInfo(String dataDt);

    public HueDirPO queryUserId(@Param("username") String username );
    public HueDirPO queryRootDirId(@Param("owner_id") Integer owner_id);
    public HueDirPO queryTrashDirId(@Param("owner_id") Integer owner_id);

    /**
     * Looks up a child directory by owner, parent and name together; the return type is a single
     * HueDirPO, so MyBatis throws if more than one row matches.
     */
    public HueDirPO queryDirId(@Param("owner_id") Integer owner_id, @Param("parent_directory_id") Integer parent_directory_id, @Param("name") String name);

    //insert 目录信息
    public void insertDirHueDesktopDocument(@Param("owner_id") Integer owner_id, @Param("parent_directory_id") Integer parent_directory_id
            , @Param("name") String name, @Param("uuid") String uuid, @Param("last_modified") String last_modified);


     /**
      * Parameters here are bound as trashDirId, dirName, parentDirId and ownerId, in camelCase,
      * unlike the snake_case names used by the lookups above.
      */
     public void deleteDir(@Param("trashDirId") Integer trashDirId, @Param("dirName") String dirName,  @Param("parentDirId") Integer parentDirId,  @Param("ownerId") Integer ownerId);
}
