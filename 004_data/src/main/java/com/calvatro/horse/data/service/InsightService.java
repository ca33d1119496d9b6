/*
 * Declares calls to the Insight web service, each answering in a DataListResponse or DataResponse
 * whose rsp is 1 on success. The device and catalogue lists each take a store id, and the three
 * time-lines also take a camera or storage code, a time window and a page. processStaticData and
 * processLogData build on these calls to fetch and save in bulk.
 */
package com.calvatro.horse.data.service;

import com.calvatro.horse.data.model.insight.CameraDTO;
import com.calvatro.horse.data.model.insight.DataListResponse;
import com.calvatro.horse.data.model.insight.DataResponse;
import com.calvatro.horse.data.model.insight.LineDTO;
import com.calvatro.horse.data.model.insight.PointDTO;
import com.calvatro.horse.data.model.insight.RegionDTO;
import com.calvatro.horse.data.model.insight.ServiceAccountDTO;
import com.calvatro.horse.data.model.insight.SkuDTO;
import com.calvatro.horse.data.model.insight.SkuTimeLineDetailDTO;
import com.calvatro.horse.data.model.insight.StorageChangeTimeLineDetailDTO;
import com.calvatro.horse.data.model.insight.StorageDTO;
import com.calvatro.horse.data.model.insight.StoreDTO;
import com.calvatro.horse.data.model.insight.TimeLineDTO;
import com.calvatro.horse.data.model.insight.UserDTO;
import com.calvatro.horse.data.model.insight.UserTimeLineDetailDTO;

/**
 * Reads stores, devices, visitors and time-lines from the Insight web service and saves them.
 */
public interface InsightService {

    boolean reloadToken();

    DataListResponse<StoreDTO> getStore();

    /**
     * Each per-store list takes the store id; every one of their DTOs has a setStoreId, so each
     * row can carry it.
     */
    DataListResponse<StorageDTO> getStorage(String storeId);

    DataListResponse<CameraDTO> getCamera(String storeId);

    DataListResponse<RegionDTO> getRegions(String storeId);

    DataListResponse<LineDTO> getLines(String storeId);

    DataListResponse<PointDTO> getPoints(String storeId);

    DataListResponse<SkuDTO> getSku(String storeId);

    DataResponse<UserDTO> getUser(String userId);

    /**
     * num and offset choose one page, and getHaveNext() of the returned TimeLineDTO tells whether
     * another page follows.
     */
    DataResponse<TimeLineDTO<UserTimeLineDetailDTO>> getUserTimeLine(String storeId, Integer cameraId, String startTime, String endTime, Integer num, Integer offset);

    DataResponse<TimeLineDTO<SkuTimeLineDetailDTO>> getSkuTimeLine(String storeId, Integer cameraId, String startTime, String endTime, Integer num, Integer offset);

    /**
     * Keyed by a storage's Long code, the type StorageDTO.getStorageCode returns, and not by a
     * camera.
     */
    DataResponse<TimeLineDTO<StorageChangeTimeLineDetailDTO>> getStorageChangeTimeLine(String storeId, Long storageCode, String startTime, String endTime, Integer num, Integer offset);

    DataListResponse<ServiceAccountDTO> getServiceAccount();

    /** Saves every store with its storages, cameras, regions, lines and points. */
    void processStaticData();

    /** Saves the user, SKU and storage-change time-lines of every store between the two times. */
    void processLogData(String startTime, String endTime);
}
