/*
 * Writes insight data through MyBatis. Store, storage, camera, region, line, point and user
 * records each have a single-row insert. Users, user timelines, SKU counts and region-change
 * timelines also have list-based batch inserts.
 */
package com.calvatro.horse.data.dao.bi;

import com.calvatro.horse.data.model.insight.CameraDTO;
import com.calvatro.horse.data.model.insight.LineDTO;
import com.calvatro.horse.data.model.insight.PointDTO;
import com.calvatro.horse.data.model.insight.RegionChang;
import com.calvatro.horse.data.model.insight.RegionDTO;
import com.calvatro.horse.data.model.insight.SkuCount;
import com.calvatro.horse.data.model.insight.StorageDTO;
import com.calvatro.horse.data.model.insight.StoreDTO;
import com.calvatro.horse.data.model.insight.UserDTO;
import com.calvatro.horse.data.model.insight.UserTimeLineDetailDTO;

import java.util.List;

public interface InsightMapper {
    void insertStore(StoreDTO storeDTO);
    void insertStorage(StorageDTO storageDTO);
    void insertCamera(CameraDTO cameraDTO);
    void insertRegion(RegionDTO regionDTO);
    void insertLine(LineDTO lineDTO);
    void insertPoint(PointDTO pointDTO);
    void insertUser(UserDTO userDTO);
    void batchInsertUser(List<UserDTO> userDTOList);
    void batchInsertUserTimeLine(List<UserTimeLineDetailDTO> userTimeLineDetailDTOList);
    void batchInsertSkuTimeLine(List<SkuCount> skuCountList);
    void batchInsertStorageChangeTimeLine(List<RegionChang> RegionChangeTimeLineList);


}
