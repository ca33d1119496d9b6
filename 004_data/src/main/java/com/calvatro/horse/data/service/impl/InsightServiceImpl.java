/*
 * Pulls retail data from a remote HTTP API and writes it to the database through InsightMapper.
 * Every public fetch method first logs in with reloadToken, which keeps the token in the tokenDTO
 * field. It then posts a body of the form "json=<JSON>" built by one of the convert*Param helpers,
 * and Gson parses the reply into a DataResponse or DataListResponse, stamping child records with
 * the requested store id. processStaticData walks the stores and writes each store with its
 * storages, cameras, regions, lines and points. processLogData walks the stores and pages through
 * the user, SKU and storage-change timelines for a time window; each write happens only after the
 * reply reports rsp == 1, and other replies are logged with their message.
 */
package com.calvatro.horse.data.service.impl;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvatro.horse.common.util.LocalConfigUtil;
import com.calvatro.horse.common.util.HttpClientUtil;
import com.calvatro.horse.data.dao.bi.InsightMapper;
import com.calvatro.horse.data.model.insight.CameraDTO;
import com.calvatro.horse.data.model.insight.DataListResponse;
import com.calvatro.horse.data.model.insight.DataResponse;
import com.calvatro.horse.data.model.insight.LineDTO;
import com.calvatro.horse.data.model.insight.PointDTO;
import com.calvatro.horse.data.model.insight.RegionChang;
import com.calvatro.horse.data.model.insight.RegionDTO;
import com.calvatro.horse.data.model.insight.ServiceAccountDTO;
import com.calvatro.horse.data.model.insight.SkuCount;
import com.calvatro.horse.data.model.insight.SkuDTO;
import com.calvatro.horse.data.model.insight.SkuTimeLineDetailDTO;
import com.calvatro.horse.data.model.insight.StorageChangeTimeLineDetailDTO;
import com.calvatro.horse.data.model.insight.StorageDTO;
import com.calvatro.horse.data.model.insight.StoreDTO;
import com.calvatro.horse.data.model.insight.TimeLineDTO;
import com.calvatro.horse.data.model.insight.TokenDTO;
import com.calvatro.horse.data.model.insight.UserDTO;
import com.calvatro.horse.data.model.insight.UserTimeLineDetailDTO;
import com.calvatro.horse.data.service.InsightService;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered as the Spring bean "insightService", so the mapper below is injected by the container
 * rather than built here.
 */
@Service("insightService")
public class InsightServiceImpl implements InsightService {

    /**
     * The logger is created for the InsightService interface, so log lines from this class appear
     * under that name.
     */
    private static Logger log = LoggerFactory.getLogger(InsightService.class);

    private Gson gson = new Gson();

    /**
     * One shared HTTP helper, obtained from its getInstance accessor, sends every post in this
     * class.
     */
    private HttpClientUtil httpClientUtil = HttpClientUtil.getInstance();

    @Autowired
    private InsightMapper insightMapper;

    /**
     * Token from the most recent successful login, read by every fetch method when it builds its
     * request. reloadToken assigns it only when the login reply has rsp == 1, so after a failed
     * login the previous token, or null before any success, is still in place.
     */
    private TokenDTO tokenDTO;
    /**
     * Page size for the timeline loops, sent as "num"; the offset advances by this amount, giving
     * offsets 0, 200, 400 and so on.
     */
    private final Integer num = 200;

    /**
     * Login credentials come from local configuration under these keys, with the second argument
     * used when a key is absent.
     */
    private String loginName = LocalConfigUtil.get("insight.login.name", "login@example.com");
    private String loginPassword = LocalConfigUtil.get("insight.login.password", "changeme");

    /**
     * Base address of the API; each endpoint path below is appended to it, so mainUrl + storeUrl
     * is the store-list endpoint.
     */
    private String mainUrl = LocalConfigUtil.get("insight.main.url", "http://api2.retail.insightsaas.cn");
    private String loginUrl = "/login";
    private String storeUrl = "/getstore";
    private String storageUrl = "/getstorage";
    private String cameraUrl = "/getcamera";
    private String regionUrl = "/getregions";
    private String lineUrl = "/getlines";
    private String pointUrl = "/getpoints";
    private String skuUrl = "/getsku";
    private String userUrl = "/getuser";
    private String userTimeLineUrl = "/getusertimeline";
    private String skuTimeLineUrl = "/getskutimeline";
    private String storageChangeTimeLineUrl = "/getstoragechangetimeline";
    private String serviceAccountUrl = "/getserviceaccount";

    @Override
    public boolean reloadToken() {
        // Login is a form post whose body has no token, only the credentials, built by
        // convertLoginParam.
        String resultStr = httpClientUtil.post(mainUrl+loginUrl, convertLoginParam());
        // The anonymous TypeToken subclass keeps the full generic type, so Gson can build a
        // DataResponse whose data field is a TokenDTO instead of a generic map.
        Type type = new TypeToken<DataResponse<TokenDTO>>(){}.getType();
        DataResponse<TokenDTO> dataResponse = gson.fromJson(resultStr, type);
        boolean result = false;
        // Only rsp == 1 counts as success: the token is replaced and true is returned. Any other
        // code leaves tokenDTO untouched and returns false.
        if(dataResponse.getRsp() == 1) {
            tokenDTO = dataResponse.getData();
            result = true;
        }
        return result;
    }

    @Override
    public DataListResponse<StoreDTO> getStore() {
        // Each fetch logs in again first, so the token it sends comes from a login made just
        // before the request.
        reloadToken();
        DataListResponse<StoreDTO> dataListResponse = new DataListResponse<>();
        // With no token, an empty response object is returned without calling the API, and its
        // fields keep their defaults.
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl+storeUrl, convertParam(tokenDTO.getToken()));
        Type type = new TypeToken<DataListResponse<StoreDTO>>(){}.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if(dataListResponse.getData() != null) {
            for(StoreDTO storeDTO : dataListResponse.getData()) {
                // Each store's service account list is also kept as a JSON string on the same DTO,
                // so it can be stored as a single text value next to the store fields.
                storeDTO.setServiceAccountListJson(gson.toJson(storeDTO.getServiceAccountList()));
            }
        }

        return dataListResponse;
    }

    @Override
    public DataListResponse<StorageDTO> getStorage(String storeId) {
        reloadToken();
        DataListResponse<StorageDTO> dataListResponse = new DataListResponse<>();
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl+storageUrl, convertStoreParam(tokenDTO.getToken(), storeId));
        Type type = new TypeToken<DataListResponse<StorageDTO>>(){}.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if(dataListResponse.getData() != null) {
            for(StorageDTO storageDTO : dataListResponse.getData()) {
                // The storage records are stamped with the storeId that was passed in, so rows
                // written later by insertStorage keep the link to their store. The same stamping
                // follows in the camera, region, line, point and SKU fetches.
                storageDTO.setStoreId(storeId);
            }
        }

        return dataListResponse;
    }

    @Override
    public DataListResponse<CameraDTO> getCamera(String storeId) {
        reloadToken();
        DataListResponse<CameraDTO> dataListResponse = new DataListResponse<>();
        if (tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + cameraUrl, convertStoreParam(tokenDTO.getToken(), storeId));
        Type type = new TypeToken<DataListResponse<CameraDTO>>() {
        }.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if (dataListResponse.getData() != null) {
            for (CameraDTO cameraDTO : dataListResponse.getData()) {
                cameraDTO.setStoreId(storeId);
            }
        }

        return dataListResponse;
    }

    @Override
    public DataListResponse<RegionDTO> getRegions(String storeId) {
        reloadToken();
        DataListResponse<RegionDTO> dataListResponse = new DataListResponse<>();
        if (tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + regionUrl, convertStoreParam(tokenDTO.getToken(), storeId));
        Type type = new TypeToken<DataListResponse<RegionDTO>>() {
        }.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if (dataListResponse.getData() != null) {
            for (RegionDTO regionDTO : dataListResponse.getData()) {
                regionDTO.setStoreId(storeId);
            }
        }

        return dataListResponse;
    }

    @Override
    public DataListResponse<LineDTO> getLines(String storeId) {
        reloadToken();
        DataListResponse<LineDTO> dataListResponse = new DataListResponse<>();
        if (tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + lineUrl, convertStoreParam(tokenDTO.getToken(), storeId));
        Type type = new TypeToken<DataListResponse<LineDTO>>() {
        }.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if (dataListResponse.getData() != null) {
            for (LineDTO lineDTO : dataListResponse.getData()) {
                lineDTO.setStoreId(storeId);
            }
        }

        return dataListResponse;
    }

    @Override
    public DataListResponse<PointDTO> getPoints(String storeId) {
        reloadToken();
        DataListResponse<PointDTO> dataListResponse = new DataListResponse<>();
        if (tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + pointUrl, convertStoreParam(tokenDTO.getToken(), storeId));
        Type type = new TypeToken<DataListResponse<PointDTO>>() {
        }.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if (dataListResponse.getData() != null) {
            for (PointDTO pointDTO : dataListResponse.getData()) {
                pointDTO.setStoreId(storeId);
            }
        }

        return dataListResponse;
    }

    @Override
    public DataListResponse<SkuDTO> getSku(String storeId) {
        reloadToken();
        DataListResponse<SkuDTO> dataListResponse = new DataListResponse<>();
        if (tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + skuUrl, convertStoreParam(tokenDTO.getToken(), storeId));
        Type type = new TypeToken<DataListResponse<SkuDTO>>() {
        }.getType();
        dataListResponse = gson.fromJson(resultStr, type);

        if (dataListResponse.getData() != null) {
            for (SkuDTO skuDTO : dataListResponse.getData()) {
                skuDTO.setStoreId(storeId);
            }
        }

        return dataListResponse;
    }

    @Override
    public DataResponse<UserDTO> getUser(String userId) {
        reloadToken();
        DataResponse<UserDTO> dataResponse = new DataResponse<>();
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataResponse;
        }
        // The user lookup sends the user id under "user_id" in the data object, not a store id.
        String resultStr = httpClientUtil.post(mainUrl+userUrl, convertUserParam(tokenDTO.getToken(), userId));
        Type type = new TypeToken<DataResponse<UserDTO>>(){}.getType();
        dataResponse = gson.fromJson(resultStr, type);
        return dataResponse;
    }

    @Override
    public DataResponse<TimeLineDTO<UserTimeLineDetailDTO>> getUserTimeLine(String storeId, Integer cameraId, String startTime, String endTime, Integer num, Integer offset) {
        reloadToken();
        DataResponse<TimeLineDTO<UserTimeLineDetailDTO>> dataResponse = new DataResponse<>();
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + userTimeLineUrl, convertTimeLineParam(tokenDTO.getToken(), storeId, cameraId, startTime, endTime, num, offset));
        Type type = new TypeToken<DataResponse<TimeLineDTO<UserTimeLineDetailDTO>>>() {
        }.getType();
        dataResponse = gson.fromJson(resultStr, type);
        // Both the data and its detail list are checked before stamping, because a reply can carry
        // either one as null.
        if(dataResponse.getData() != null && dataResponse.getData().getDetailList() != null) {
            for(UserTimeLineDetailDTO userTimeLineDetailDTO : dataResponse.getData().getDetailList()) {
                userTimeLineDetailDTO.setStoreId(storeId);
            }
        }
        return dataResponse;
    }

    @Override
    public DataResponse<TimeLineDTO<SkuTimeLineDetailDTO>> getSkuTimeLine(String storeId, Integer cameraId, String startTime, String endTime, Integer num, Integer offset) {
        reloadToken();
        DataResponse<TimeLineDTO<SkuTimeLineDetailDTO>> dataResponse = new DataResponse<>();
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + skuTimeLineUrl, convertTimeLineParam(tokenDTO.getToken(), storeId, cameraId, startTime, endTime, num, offset));
        Type type = new TypeToken<DataResponse<TimeLineDTO<SkuTimeLineDetailDTO>>>() {
        }.getType();
        dataResponse = gson.fromJson(resultStr, type);
        if(dataResponse.getData() != null && dataResponse.getData().getDetailList() != null) {
            for(SkuTimeLineDetailDTO skuTimeLineDetailDTO : dataResponse.getData().getDetailList()) {
                // Each SkuCount inside a detail gets the store id, plus the camera id and begin
                // and end times of its parent detail. This flattens the nested reply, so
                // batchInsertSkuTimeLine can write each count as a standalone row.
                for(SkuCount skuCount : skuTimeLineDetailDTO.getSkuCountList()) {
                    skuCount.setStoreId(storeId);
                    skuCount.setCameraId(skuTimeLineDetailDTO.getCameraId());
                    skuCount.setBeginTime(skuTimeLineDetailDTO.getBeginTime());
                    skuCount.setEndTime(skuTimeLineDetailDTO.getEndTime());
                }
            }
        }
        return dataResponse;
    }

    @Override
    public DataResponse<TimeLineDTO<StorageChangeTimeLineDetailDTO>> getStorageChangeTimeLine(String storeId, Long storageCode, String startTime, String endTime, Integer num, Integer offset) {
        reloadToken();
        DataResponse<TimeLineDTO<StorageChangeTimeLineDetailDTO>> dataResponse = new DataResponse<>();
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl + storageChangeTimeLineUrl, convertStorageChangeTimeLineParam(tokenDTO.getToken(), storeId, storageCode, startTime, endTime, num, offset));
        Type type = new TypeToken<DataResponse<TimeLineDTO<StorageChangeTimeLineDetailDTO>>>() {
        }.getType();
        dataResponse = gson.fromJson(resultStr, type);
        // Unlike the other two timeline methods, this one tags region changes only when rsp == 1,
        // and only when both data and the detail list are present.
        if(dataResponse.getRsp() == 1 && dataResponse.getData() != null && dataResponse.getData().getDetailList() != null) {
            for (StorageChangeTimeLineDetailDTO storageChangeTimeLineDetailDTO : dataResponse.getData().getDetailList()) {
                // Each RegionChang gets the store id, plus the storage code and time span of its
                // parent detail, so batchInsertStorageChangeTimeLine can write region changes
                // without their parent.
                for (RegionChang regionChang : storageChangeTimeLineDetailDTO.getRegionChangeList()) {
                    regionChang.setStoreId(storeId);
                    regionChang.setStorageCode(storageChangeTimeLineDetailDTO.getStorageCode());
                    regionChang.setBeginTime(storageChangeTimeLineDetailDTO.getBeginTime());
                    regionChang.setEndTime(storageChangeTimeLineDetailDTO.getEndTime());
                }
            }
        }
        return dataResponse;
    }

    @Override
    public DataListResponse<ServiceAccountDTO> getServiceAccount() {
        reloadToken();
        DataListResponse<ServiceAccountDTO> dataListResponse = new DataListResponse<>();
        if(tokenDTO == null || tokenDTO.getToken() == null) {
            return dataListResponse;
        }
        String resultStr = httpClientUtil.post(mainUrl+serviceAccountUrl, convertParam(tokenDTO.getToken()));
        Type type = new TypeToken<DataListResponse<ServiceAccountDTO>>(){}.getType();
        dataListResponse = gson.fromJson(resultStr, type);
        return dataListResponse;
    }

    @Override
    public void processStaticData() {
        reloadToken();
        // getStore logs in again on its own before it fetches the store list.
        DataListResponse<StoreDTO> storeListResponse = getStore();
        if(storeListResponse.getRsp() == 1) {
            for(StoreDTO store : storeListResponse.getData()) {
                // The store row is written first, then its child records in a fixed order:
                // storages, cameras, regions, lines, points. Each child call fetches its own list
                // from the API for this store id.
                insightMapper.insertStore(store);
                String storeId = store.getStoreId();
                insertStorage(storeId);
                insertCamera(storeId);
                insertRegions(storeId);
                insertLines(storeId);
                insertPoints(storeId);
            }
        } else {
            // A failed store fetch stops the whole run, and only the API message is logged.
            log.info("get store fail:"+storeListResponse.getMessage());
        }
    }

    @Override
    public void processLogData(String startTime, String endTime) {
        reloadToken();
        DataListResponse<StoreDTO> storeListResponse = getStore();
        // Log data is gathered one store at a time: the user timeline, then the SKU timeline, then
        // one storage-change timeline per storage.
        if(storeListResponse.getRsp() == 1) {
            for(StoreDTO store : storeListResponse.getData()) {
                String storeId = store.getStoreId();
                insertUserTimeLine(storeId, startTime, endTime);
                insertSkuTimeLine(storeId, startTime, endTime);
                // The storage list is fetched here again only to get the storage codes, and each
                // storage code gets its own paged run over the same time window.
                DataListResponse<StorageDTO> storageListResponse = getStorage(storeId);
                for(StorageDTO storageDTO : storageListResponse.getData()) {
                    insertStorageChangeTimeLine(storeId, storageDTO.getStorageCode(), startTime, endTime);
                }
            }
        } else {
            log.info("get store fail:"+storeListResponse.getMessage());
        }
    }

    // pages through the timeline, num records per request, until no next page is reported
    private void insertUserTimeLine(String storeId, String startTime, String endTime) {
        // Paging starts at offset 0 and moves forward by num after each full page.
        Integer offset = 0;
        while (true) {
            // No camera id is passed, so the request is scoped by store id and time window only.
            DataResponse<TimeLineDTO<UserTimeLineDetailDTO>> userTimeLineList = getUserTimeLine(storeId, null, startTime, endTime, num, offset);
            if (userTimeLineList.getRsp() == 1) {
                // An empty or missing detail list ends paging even if the reply does not say there
                // is no next page; this keeps the loop from running on forever.
                if (userTimeLineList.getData() == null || userTimeLineList.getData().getDetailList() == null || userTimeLineList.getData().getDetailList().isEmpty()) {
                    break;
                }
                // The whole page is written in one batch, and then each detail's user is looked
                // up. That means one more login plus one getUser call per row, and a user seen on
                // several rows is fetched and inserted again each time.
                insightMapper.batchInsertUserTimeLine(userTimeLineList.getData().getDetailList());
                for (UserTimeLineDetailDTO userTimeLineDetailDTO : userTimeLineList.getData().getDetailList()) {
                    insertUser(userTimeLineDetailDTO.getUserId());
                }
                // For example, a first page of 200 rows with haveNext 1 moves the offset to 200,
                // and a second page with haveNext 0 ends the loop after it is written.
                if (userTimeLineList.getData().getHaveNext() == 1) {
                    offset = offset + num;
                } else {
                    break;
                }
            } else {
                // A failed page ends paging for this store, and pages written before it stay in
                // the database.
                log.info("get user time line fail:" + userTimeLineList.getMessage());
                break;
            }
        }
    }

    private void insertUser(String userId) {
        // One user is fetched by id and written only if the reply has rsp == 1; otherwise the API
        // message is logged and the timeline loop goes on.
        DataResponse<UserDTO> userResponse = getUser(userId);
        if(userResponse.getRsp() == 1) {
            insightMapper.insertUser(userResponse.getData());
        } else {
            log.info("get user fail:"+userResponse.getMessage());
        }
    }

    private void insertSkuTimeLine(String storeId, String startTime, String endTime) {
        Integer offset = 0;
        while (true) {
            // Same paging scheme as the user timeline: offset from 0 in steps of num, stopping on
            // an empty page, on haveNext other than 1, or on a failed reply.
            DataResponse<TimeLineDTO<SkuTimeLineDetailDTO>> skuTimeLineList = getSkuTimeLine(storeId, null, startTime, endTime, num, offset);
            if (skuTimeLineList.getRsp() == 1) {
                if (skuTimeLineList.getData() == null || skuTimeLineList.getData().getDetailList() == null || skuTimeLineList.getData().getDetailList().isEmpty()) {
                    break;
                }
                for (SkuTimeLineDetailDTO skuTimeLineDetailDTO : skuTimeLineList.getData().getDetailList()) {
                    // One batch insert runs for each detail, holding that detail's SkuCount list,
                    // which getSkuTimeLine has already stamped with store, camera and time fields.
                    insightMapper.batchInsertSkuTimeLine(skuTimeLineDetailDTO.getSkuCountList());
                }
                if (skuTimeLineList.getData().getHaveNext() == 1) {
                    offset = offset + num;
                } else {
                    break;
                }
            } else {
                log.info("get sku time line fail:" + skuTimeLineList.getMessage());
                break;
            }
        }
    }

    private void insertStorageChangeTimeLine(String storeId, Long storageCode, String startTime, String endTime) {
        Integer offset = 0;
        while (true) {
            // Paging is per storage code within the store, with the same stop rules as the other
            // timeline loops.
            DataResponse<TimeLineDTO<StorageChangeTimeLineDetailDTO>> storageChangeTimeLineList = getStorageChangeTimeLine(storeId, storageCode, startTime, endTime, num, offset);
            if (storageChangeTimeLineList.getRsp() == 1) {
                if (storageChangeTimeLineList.getData() == null || storageChangeTimeLineList.getData().getDetailList() == null || storageChangeTimeLineList.getData().getDetailList().isEmpty()) {
                    break;
                }
                for (StorageChangeTimeLineDetailDTO storageChangeTimeLineDetailDTO : storageChangeTimeLineList.getData().getDetailList()) {
                    // One batch insert runs for each detail's region change list, already stamped
                    // by getStorageChangeTimeLine with store, storage code and time span.
                    insightMapper.batchInsertStorageChangeTimeLine(storageChangeTimeLineDetailDTO.getRegionChangeList());
                }
                if (storageChangeTimeLineList.getData().getHaveNext() == 1) {
                    offset = offset + num;
                } else {
                    break;
                }
            } else {
                log.info("get storage change time line fail:" + storageChangeTimeLineList.getMessage());
                break;
            }
        }
    }

    /**
     * The storage, camera, region, line and point writers all follow one pattern: fetch the list
     * for the store, insert it one row at a time when rsp == 1, and otherwise only log the
     * message.
     */
    private void insertStorage(String storeId) {
        DataListResponse<StorageDTO> storageListResponse = getStorage(storeId);
        if(storageListResponse.getRsp() == 1) {
            for (StorageDTO storageDTO : storageListResponse.getData()) {
                insightMapper.insertStorage(storageDTO);
            }
        } else {
            log.info("get storage fail:"+storageListResponse.getMessage());
        }
    }

    private void insertCamera(String storeId) {
        DataListResponse<CameraDTO> cameraListResponse = getCamera(storeId);
        if(cameraListResponse.getRsp() == 1) {
            for (CameraDTO cameraDTO : cameraListResponse.getData()) {
                insightMapper.insertCamera(cameraDTO);
            }
        } else {
            log.info("get camera fail:"+cameraListResponse.getMessage());
        }
    }

    private void insertRegions(String storeId) {
        DataListResponse<RegionDTO> regionListResponse = getRegions(storeId);
        if(regionListResponse.getRsp() == 1) {
            for (RegionDTO regionDTO : regionListResponse.getData()) {
                insightMapper.insertRegion(regionDTO);
            }
        } else {
            log.info("get region fail:"+regionListResponse.getMessage());
        }
    }

    private void insertLines(String storeId) {
        DataListResponse<LineDTO> lineListResponse = getLines(storeId);
        if(lineListResponse.getRsp() == 1) {
            for (LineDTO lineDTO : lineListResponse.getData()) {
                insightMapper.insertLine(lineDTO);
            }
        } else {
            log.info("get line fail:"+lineListResponse.getMessage());
        }
    }

    private void insertPoints(String storeId) {
        DataListResponse<PointDTO> pointListResponse = getPoints(storeId);
        if(pointListResponse.getRsp() == 1) {
            for (PointDTO pointDTO : pointListResponse.getData()) {
                insightMapper.insertPoint(pointDTO);
            }
        } else {
            log.info("get point fail:"+pointListResponse.getMessage());
        }
    }

    /**
     * Builds the login body json={"data":{"login_name":...,"login_pwd":...}} with no token key,
     * since the token is what this call obtains.
     */
    private String convertLoginParam() {
        Map requestMap = new HashMap();
        Map requestDataMap = new HashMap();
        requestDataMap.put("login_name", loginName);
        requestDataMap.put("login_pwd", loginPassword);
        requestMap.put("data", requestDataMap);
        // The JSON is sent as the value of a form field named "json", as in every request builder
        // below.
        return "json="+new Gson().toJson(requestMap);
    }

    /**
     * Token-only body, json={"token":...}, used by the endpoints that take no parameters: the
     * store list and the service accounts.
     */
    private String convertParam(String token) {
        Map requestMap = new HashMap();
        requestMap.put("token", token);
        return "json="+new Gson().toJson(requestMap);
    }

    /**
     * Store-scoped body, json={"token":...,"data":{"store_id":...}}, shared by the storage,
     * camera, region, line, point and SKU fetches.
     */
    private String convertStoreParam(String token, String storeId) {
        Map requestMap = new HashMap();
        requestMap.put("token", token);

        Map requestDataMap = new HashMap();
        requestDataMap.put("store_id", storeId);
        requestMap.put("data", requestDataMap);
        return "json="+new Gson().toJson(requestMap);
    }

    private String convertUserParam(String token, String userId) {
        Map requestMap = new HashMap();
        requestMap.put("token", token);

        Map requestDataMap = new HashMap();
        requestDataMap.put("user_id", userId);
        requestMap.put("data", requestDataMap);
        return "json="+new Gson().toJson(requestMap);
    }

    /**
     * Timeline body, with the window in "st" and "et" and paging in "num" and "offset". For
     * example, the second page of a user timeline sends num 200 and offset 200.
     */
    private String convertTimeLineParam(String token, String storeId, Integer cameraId, String startTime, String endTime, Integer num, Integer offset) {
        Map requestMap = new HashMap();
        requestMap.put("token", token);

        Map requestDataMap = new HashMap();
        requestDataMap.put("store_id", storeId);
        requestDataMap.put("camera_id", cameraId);
        requestDataMap.put("st", startTime);
        requestDataMap.put("et", endTime);
        requestDataMap.put("num", num);
        requestDataMap.put("offset", offset);

        requestMap.put("data", requestDataMap);
        return "json="+new Gson().toJson(requestMap);
    }

    /**
     * Same shape as the timeline body, but with "storage_code" in place of "camera_id", so the
     * time window is scoped to one storage.
     */
    private String convertStorageChangeTimeLineParam(String token, String storeId, Long storageCode, String startTime, String endTime, Integer num, Integer offset) {
        Map requestMap = new HashMap();
        requestMap.put("token", token);

        Map requestDataMap = new HashMap();
        requestDataMap.put("store_id", storeId);
        requestDataMap.put("storage_code", storageCode);
        requestDataMap.put("st", startTime);
        requestDataMap.put("et", endTime);
        requestDataMap.put("num", num);
        requestDataMap.put("offset", offset);

        requestMap.put("data", requestDataMap);
        return "json="+new Gson().toJson(requestMap);
    }
}
