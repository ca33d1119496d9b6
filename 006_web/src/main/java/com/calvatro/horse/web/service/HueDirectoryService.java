/*
 * Resolves slash-separated paths to directory rows in a user's Hue document tree through
 * ClusterInnerMapper, starting from the user's root directory. Each segment is looked up by user
 * id, parent id and name, and the id found becomes the parent for the next segment. createDir
 * inserts missing segments, checkDir stops at the first missing one, and deleteDir hands the last
 * segment to the mapper along with the user's trash directory id.
 */
package com.calvatro.horse.web.service;

import com.calvatro.horse.data.dao.clusterinner.ClusterInnerMapper;
import com.calvatro.horse.model.hue.HueDirPO;
import com.calvatro.horse.web.util.HueUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HueDirectoryService {
    static Logger logger = LoggerFactory.getLogger(HueDirectoryService.class);

    @Autowired
    ClusterInnerMapper clusterInnerMapper;

    /**
     * Example: for "a/b", "a" is looked up under the root; if it is missing, it is inserted with a
     * fresh UUID and the current time and then read again to get its id. "b" is then handled the
     * same way under "a", and the row for "b" is returned. A leading slash gives an empty first
     * segment, so "/a" also looks up or creates a directory named "".
     */
    public HueDirPO createDir(String userName, String path) {
        HueDirPO user = clusterInnerMapper.queryUserId(userName);
        HueDirPO rootDir = clusterInnerMapper.queryRootDirId(user.getId());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置日期格式
        String[] dirs = path.split("/");
        // Returned as is only when split yields no segments, as for the path "/".
        HueDirPO productDir = new HueDirPO(-1);
        if (null != dirs && dirs.length >= 1) {
            Integer parentId = rootDir.getId();
            for (String dir : dirs) {
                productDir = clusterInnerMapper.queryDirId(user.getId(), parentId, dir);
                if(null == productDir) {
                    clusterInnerMapper.insertDirHueDesktopDocument(user.getId(), parentId, dir, HueUtil.getUUID(), sdf.format(new Date()));
                    productDir = clusterInnerMapper.queryDirId(user.getId(), parentId, dir);
                }
                parentId = productDir.getId();
            }
        }
        return productDir;
    }

    /**
     * Returns the row of the last segment, or a HueDirPO with id -1 as soon as any segment is
     * missing.
     */
    public HueDirPO checkDir(String userName, String path) {
        HueDirPO user = clusterInnerMapper.queryUserId(userName);
        HueDirPO rootDir = clusterInnerMapper.queryRootDirId(user.getId());

        String[] dirs = path.split("/");
        HueDirPO productDir = new HueDirPO(-1);

        if (null != dirs && dirs.length >= 1) {
            Integer parentId = rootDir.getId();
            for (String dir : dirs) {
                productDir = clusterInnerMapper.queryDirId(user.getId(), parentId, dir);
                if(null == productDir) {
                    logger.error("目录不存在");
                    productDir = new HueDirPO(-1);
                    break;
                }
                parentId = productDir.getId();
            }
        }
        return productDir;
    }

    /**
     * Nothing is deleted unless every segment before the last exists; the first missing segment is
     * logged and ends the walk.
     */
    public void deleteDir(String userName, String path) {
        HueDirPO user = clusterInnerMapper.queryUserId(userName);
        HueDirPO rootDir = clusterInnerMapper.queryRootDirId(user.getId());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // 设置日期格式
        String[] dirs = path.split("/");
        HueDirPO productDir = new HueDirPO(-1);
        if (null != dirs && dirs.length >= 1) {
            Integer parentId = rootDir.getId();
            int index = 0;
            for (String dir : dirs) {
                productDir = clusterInnerMapper.queryDirId(user.getId(), parentId, dir);
                if(null != productDir) {
                    // Only the final segment is passed to the mapper's deleteDir, together with
                    // the trash directory id, its own id and the user id.
                    if(index == dirs.length - 1) {
                        HueDirPO trashDir = clusterInnerMapper.queryTrashDirId(user.getId());
                        clusterInnerMapper.deleteDir(trashDir.getId(), dir, productDir.getId(), user.getId());
                    } else {
                        productDir = clusterInnerMapper.queryDirId(user.getId(), parentId, dir);
                    }
                } else {
                    logger.error("目录不存在");
                    break;
                }
                parentId = productDir.getId();
                index++;
            }
        }
    }
}
