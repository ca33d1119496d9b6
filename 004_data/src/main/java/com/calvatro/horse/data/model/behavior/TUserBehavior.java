/*
 * Holds one user behavior record: many scalar fields, a UserInfo, and nested lists of favorites,
 * cart entries, order items and task nodes. Jackson reads and writes it and skips unknown JSON
 * properties. toBytes turns the whole object graph into bytes with standard Java serialization.
 * toBehavior reads such bytes back, but first checks every class named in the stream against
 * DESERIALIZABLE_PACKAGES through isDeserializableClass. Both byte methods print I/O failures and
 * do not rethrow them. toString renders every field, nested lists included.
 */
package com.calvatro.horse.data.model.behavior;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calvatro.horse.model.crm.TaskNode;
import com.calvatro.horse.model.crm.UserCart;
import com.calvatro.horse.model.crm.UserFavoriteMP;
import com.calvatro.horse.model.order.OrderItem;
import com.calvatro.horse.model.ouser.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 用户行为信息
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class TUserBehavior implements Serializable {
	/**
	 * Package prefixes that isDeserializableClass accepts, matched with a plain startsWith on the
	 * class name. Subpackages pass too, so java.util.concurrent.ConcurrentHashMap matches
	 * "java.util.". The trailing dot keeps a name such as "java.utilx.Foo" from matching.
	 */
	private static final String[] DESERIALIZABLE_PACKAGES = {
			"com.calvatro.horse.", "java.lang.", "java.util.", "java.math.", "java.sql.", "java.time."
	};

	private Long id;
	private String ak;
	private String gu;
	private Integer in;
	private Integer st;
	private Integer os;
	private String ss;
	private String ip;
	private String br;
	private String lan;
	private String fv;
	private Integer ifj;
	private Integer ifc;
	private String brs;
	private String cp;
	private String pp;
	private String pn;
	private Long pl;
	private String chn;
	private String sv;
	private Integer ev;
	private String et;
	private String pt;
	private String prn;
	private Long pri;
	private String bn;
	private String bni;//ODY_C商详页专用标识,商品id|活动id|商品类型
	private Long pti;
	private String nt;
	private String no;
	private String tp;
	private Float otp;
	private String kw;
	private String ov;
	private Float sp;
	private Integer pc;
	private String lot;
	private String pm;
	private String mac;
	private String oid;
	private String dn;
	private String lat;
	private String prs;
	private String pvi;
	private String av;
	private Integer prm;
	private String si;
	private String sn;
	private String par;
	private Date tz;
	/**
	 * Integer here, while RecommendTaskMapper takes its company id as a Long, so callers bridging
	 * the two must convert.
	 */
	private Integer companyId;
	private Long userId;
	private Integer fs;
	/**
	 * With Jackson's default naming, accessors such as getMerchant_id give JSON property names
	 * that keep the underscore, e.g. merchant_id, so these snake_case fields bind to snake_case
	 * keys.
	 */
	private Long merchant_id;
	private String if_in_merchant;
	private String env;
	private String topic;

	/**--抽象用户画像所需属性--**/
	//用户收藏的具体商品信息列表
	private List<UserFavoriteMP> userFavoriteIds;
	//用户加购物车的具体商品信息列表
	private List<UserCart> userAddCarts;

	/**
	 * Nested object that toBytes serializes along with this record, so its class must also be
	 * Serializable for the write to succeed.
	 */
	private UserInfo userInfo;
	/**--抽象用户画像所需属性--**/


	/**--抽象用户画像新增属性--**/
	//用户加购物车的具体商品信息列表细化
	private List<OrderItem> addCartOrderItemList;
	//用户商品收藏的具体商品列表细化
	private List<OrderItem> favoriteOrderItemList;

	//用户运营活动任务的列表
	List<TaskNode> taskNodeInfos ;

	//日志的天
	private String dataDt;
	//日志的小时
	private int hour;
	//日志的分钟
	private int minute;

	//ANDROID APP & IOS APP使用
	private Long store_id;//门店ID
	private Long province_code;//省份ID
	private String province_name;//省份
	private Long city_code;//城市ID
	private String city_name;//城市
	private Long area_code;//区域ID
	private String area_name;//区域
	private String channel_code;//渠道
	/**
	 * Separate from store_id above: each has its own getter and setter, so the JSON keys store_id
	 * and storeId bind independently and this class never copies one into the other.
	 */
	private Long storeId;//门店ID

	private Long page_id;//资源位页面ID 101|ANDROID首页，102|ANDROID商品列表页，103|ANDROID搜索词页面，104|ANDROID搜索结果页，105|ANDROID促销页，201|IOS首页，202|IOS商品列表页，203|IOS搜索词页面，204|IOS搜索结果页，204|IOS促销页
	private Float x;
	private Float y;
	private String module_type;//ANDROID首页使用 slide:轮播，activity:活动，todayspecial:今日特价，category:商品分类，goods:商品
	private String module_id;//ANDROID首页使用
	private String module_content_id;//ANDROID首页使用  goods,activity,todayspecial:表示ID,其他表示名称

	/**
	 * Holds promotion ids as boxed Longs. toBehavior accepts the list's class through the
	 * "java.util." prefix and each element through "java.lang.".
	 */
	private List<Long> promotionIdList;

	/**--抽象用户画像新增属性--**/

	//app路由表使用
	private String task_code;
	/**
	 * A boxed Integer, so null stands for "not sent", distinct from 0.
	 */
	private Integer is_ab_test;
	private String  page_code;


	/**
	 * The getters and setters for the list fields store and return the caller's list reference
	 * itself. Changes made later to that list by either side show through this object and through
	 * anything serialized from it afterwards.
	 */
	public List<Long> getPromotionIdList() {
		return promotionIdList;
	}

	public void setPromotionIdList(List<Long> promotionIdList) {
		this.promotionIdList = promotionIdList;
	}

	public Long getPage_id() {
		return page_id;
	}

	public void setPage_id(Long page_id) {
		this.page_id = page_id;
	}

	public Float getX() {
		return x;
	}

	public void setX(Float x) {
		this.x = x;
	}

	public Float getY() {
		return y;
	}

	public void setY(Float y) {
		this.y = y;
	}

	public String getModule_type() {
		return module_type;
	}

	public void setModule_type(String module_type) {
		this.module_type = module_type;
	}

	public String getModule_id() {
		return module_id;
	}

	public void setModule_id(String module_id) {
		this.module_id = module_id;
	}

	public String getModule_content_id() {
		return module_content_id;
	}

	public void setModule_content_id(String module_content_id) {
		this.module_content_id = module_content_id;
	}

	public List<OrderItem> getAddCartOrderItemList() {
		return addCartOrderItemList;
	}

	public void setAddCartOrderItemList(List<OrderItem> addCartOrderItemList) {
		this.addCartOrderItemList = addCartOrderItemList;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public List<TaskNode> getTaskNodeInfos() {
		return taskNodeInfos;
	}

	public void setTaskNodeInfos(List<TaskNode> taskNodeInfos) {
		this.taskNodeInfos = taskNodeInfos;
	}

	public List<OrderItem> getFavoriteOrderItemList() {
		return favoriteOrderItemList;
	}

	public void setFavoriteOrderItemList(List<OrderItem> favoriteOrderItemList) {
		this.favoriteOrderItemList = favoriteOrderItemList;
	}

	public List<UserFavoriteMP> getUserFavoriteIds() {
		return userFavoriteIds;
	}

	public void setUserFavoriteIds(List<UserFavoriteMP> userFavoriteIds) {
		this.userFavoriteIds = userFavoriteIds;
	}

	public List<UserCart> getUserAddCarts() {
		return userAddCarts;
	}

	public void setUserAddCarts(List<UserCart> userAddCarts) {
		this.userAddCarts = userAddCarts;
	}

	public String getChannel_code() {
		return channel_code;
	}

	public void setChannel_code(String channel_code) {
		this.channel_code = channel_code;
	}

	public Long getStore_id() {
		return store_id;
	}

	public void setStore_id(Long store_id) {
		this.store_id = store_id;
	}

	public Long getProvince_code() {
		return province_code;
	}

	public void setProvince_code(Long province_code) {
		this.province_code = province_code;
	}

	public String getProvince_name() {
		return province_name;
	}

	public void setProvince_name(String province_name) {
		this.province_name = province_name;
	}

	public Long getCity_code() {
		return city_code;
	}

	public void setCity_code(Long city_code) {
		this.city_code = city_code;
	}

	public String getCity_name() {
		return city_name;
	}

	public void setCity_name(String city_name) {
		this.city_name = city_name;
	}

	public Long getArea_code() {
		return area_code;
	}

	public void setArea_code(Long area_code) {
		this.area_code = area_code;
	}

	public String getArea_name() {
		return area_name;
	}

	public void setArea_name(String area_name) {
		this.area_name = area_name;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getAk() {
		return ak;
	}

	public void setAk(String ak) {
		this.ak = ak;
	}

	public String getGu() {
		return gu;
	}

	public void setGu(String gu) {
		this.gu = gu;
	}

	public Integer getIn() {
		return in;
	}

	public void setIn(Integer in) {
		this.in = in;
	}

	public Integer getSt() {
		return st;
	}

	public void setSt(Integer st) {
		this.st = st;
	}

	public Integer getOs() {
		return os;
	}

	public void setOs(Integer os) {
		this.os = os;
	}

	public String getSs() {
		return ss;
	}

	public void setSs(String ss) {
		this.ss = ss;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getBr() {
		return br;
	}

	public void setBr(String br) {
		this.br = br;
	}

	public String getLan() {
		return lan;
	}

	public void setLan(String lan) {
		this.lan = lan;
	}

	public String getFv() {
		return fv;
	}

	public void setFv(String fv) {
		this.fv = fv;
	}

	public Integer getIfj() {
		return ifj;
	}

	public void setIfj(Integer ifj) {
		this.ifj = ifj;
	}

	public Integer getIfc() {
		return ifc;
	}

	public void setIfc(Integer ifc) {
		this.ifc = ifc;
	}

	public String getBrs() {
		return brs;
	}

	public void setBrs(String brs) {
		this.brs = brs;
	}

	public String getCp() {
		return cp;
	}

	public void setCp(String cp) {
		this.cp = cp;
	}

	public String getPp() {
		return pp;
	}

	public void setPp(String pp) {
		this.pp = pp;
	}

	public String getPn() {
		return pn;
	}

	public void setPn(String pn) {
		this.pn = pn;
	}

	public Long getPl() {
		return pl;
	}

	public void setPl(Long pl) {
		this.pl = pl;
	}

	public String getChn() {
		return chn;
	}

	public void setChn(String chn) {
		this.chn = chn;
	}

	public String getSv() {
		return sv;
	}

	public void setSv(String sv) {
		this.sv = sv;
	}

	public Integer getEv() {
		return ev;
	}

	public void setEv(Integer ev) {
		this.ev = ev;
	}

	public String getEt() {
		return et;
	}

	public void setEt(String et) {
		this.et = et;
	}

	public String getPt() {
		return pt;
	}

	public void setPt(String pt) {
		this.pt = pt;
	}

	public String getPrn() {
		return prn;
	}

	public void setPrn(String prn) {
		this.prn = prn;
	}

	public Long getPri() {
		return pri;
	}

	public void setPri(Long pri) {
		this.pri = pri;
	}

	public String getBn() {
		return bn;
	}

	public void setBn(String bn) {
		this.bn = bn;
	}

	public String getBni() {
		return bni;
	}

	public void setBni(String bni) {
		this.bni = bni;
	}

	public Long getPti() {
		return pti;
	}

	public void setPti(Long pti) {
		this.pti = pti;
	}

	public String getNt() {
		return nt;
	}

	public void setNt(String nt) {
		this.nt = nt;
	}

	public String getNo() {
		return no;
	}

	public void setNo(String no) {
		this.no = no;
	}

	public String getTp() {
		return tp;
	}

	public void setTp(String tp) {
		this.tp = tp;
	}

	public Float getOtp() {
		return otp;
	}

	public void setOtp(Float otp) {
		this.otp = otp;
	}

	public String getKw() {
		return kw;
	}

	public void setKw(String kw) {
		this.kw = kw;
	}

	public String getOv() {
		return ov;
	}

	public void setOv(String ov) {
		this.ov = ov;
	}

	public Float getSp() {
		return sp;
	}

	public void setSp(Float sp) {
		this.sp = sp;
	}

	public Integer getPc() {
		return pc;
	}

	public void setPc(Integer pc) {
		this.pc = pc;
	}

	public String getLot() {
		return lot;
	}

	public void setLot(String lot) {
		this.lot = lot;
	}

	public String getPm() {
		return pm;
	}

	public void setPm(String pm) {
		this.pm = pm;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getPrs() {
		return prs;
	}

	public void setPrs(String prs) {
		this.prs = prs;
	}

	public String getPvi() {
		return pvi;
	}

	public void setPvi(String pvi) {
		this.pvi = pvi;
	}

	public String getAv() {
		return av;
	}

	public void setAv(String av) {
		this.av = av;
	}

	public Integer getPrm() {
		return prm;
	}

	public void setPrm(Integer prm) {
		this.prm = prm;
	}

	public Date getTz() {
		return tz;
	}

	public void setTz(Date tz) {
		this.tz = tz;
	}

	public Integer getCompanyId() {
		return companyId;
	}

	public void setCompanyId(Integer companyId) {
		this.companyId = companyId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public String getSi() {
		return si;
	}

	public void setSi(String si) {
		this.si = si;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getPar() {
		return par;
	}

	public void setPar(String par) {
		this.par = par;
	}

	public Integer getFs() {
		return fs;
	}

	public void setFs(Integer fs) {
		this.fs = fs;
	}

	public Long getMerchant_id() {
		return merchant_id;
	}

	public void setMerchant_id(Long merchant_id) {
		this.merchant_id = merchant_id;
	}

	public String getIf_in_merchant() {
		return if_in_merchant;
	}

	public void setIf_in_merchant(String if_in_merchant) {
		this.if_in_merchant = if_in_merchant;
	}

	public String getDataDt() {
		return dataDt;
	}

	public void setDataDt(String dataDt) {
		this.dataDt = dataDt;
	}

	/**
	 * hour and minute are primitive ints, so a record that never had them set returns 0 here. That
	 * value cannot be told apart from a real hour 0 or minute 0.
	 */
	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	/**
	 * Serializes this object and everything reachable from its non-transient fields into a new
	 * byte array. If any nested object is not Serializable, writeObject throws
	 * NotSerializableException, an IOException. That exception is caught and printed, and the
	 * method still returns whatever the buffer holds at that point, so the caller gets no
	 * exception.
	 */
	public byte[] toBytes() {

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(bo);
			oos.writeObject(this);
			// Pushes ObjectOutputStream's internal block buffer into bo. Without this or the close
			// below, toByteArray could miss the trailing bytes of the object.
			oos.flush();
			oos.close();
			// Closing a ByteArrayOutputStream has no effect, so bo can still be read by
			// toByteArray after this.
			bo.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// toByteArray returns a newly allocated copy of the buffer, so the result does not change
		// if bo is written again.
		return bo.toByteArray();
	}

	/**
	 * Reads one object from bytes and casts it to TUserBehavior. It never reads or changes the
	 * fields of the instance it is called on. It returns null when an IOException or
	 * ClassNotFoundException is caught, including the InvalidClassException thrown for a class
	 * outside the allowlist. If the stream holds an allowed object of another type, say a
	 * java.lang.String, the cast throws ClassCastException, which is not caught.
	 */
	public TUserBehavior toBehavior(byte[] bytes) {
		TUserBehavior behavior = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			// The ObjectInputStream constructor reads and checks the stream header. A malformed
			// header throws StreamCorruptedException, an IOException, before any class check runs.
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// resolveClass runs once for each class descriptor met in the stream. That
					// covers this class, nested field types such as the concrete List classes, and
					// array types named like "[Ljava.lang.Long;". Each must pass before the class
					// is loaded.
					if (!isDeserializableClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "class not permitted for deserialization");
					}
					// Only names that passed the check reach normal class lookup, which can still
					// fail with ClassNotFoundException if the class is not on the classpath.
					return super.resolveClass(desc);
				}
			};
			behavior = (TUserBehavior) ois.readObject();
			// Closes are skipped if readObject throws. Both streams are in-memory, so no external
			// resource is left open.
			ois.close();
			bis.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (ClassNotFoundException ex) {
			ex.printStackTrace();
		}

		return behavior;
	}

	/**
	 * Decides from a binary class name whether it may be deserialized. Array names are reduced to
	 * their element type first. For example, "[[I" strips to "I" and is accepted as a primitive
	 * array. "[Ljava.lang.String;" strips to "java.lang.String" and matches "java.lang.".
	 * "com.calvatro.horse.model.crm.UserCart" matches "com.calvatro.horse.". Anything matching no
	 * prefix returns false.
	 */
	private static boolean isDeserializableClass(String className) {
		String name = className;
		boolean isArray = false;
		// Removes every leading '[', one per array dimension, and records that the name was an
		// array.
		while (name.startsWith("[")) {
			name = name.substring(1);
			isArray = true;
		}
		if (isArray && name.length() == 1) {
			return true;
		}
		// Object arrays name their element as L<class>; so the wrapper is removed to leave the
		// class name for the prefix test.
		if (isArray && name.startsWith("L") && name.endsWith(";")) {
			name = name.substring(1, name.length() - 1);
		}
		// Returns on the first matching prefix. The order of DESERIALIZABLE_PACKAGES does not
		// affect the result, only how many comparisons are made.
		for (String prefix : DESERIALIZABLE_PACKAGES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public Long getStoreId() {
		return storeId;
	}

	public void setStoreId(Long storeId) {
		this.storeId = storeId;
	}

	public String getTask_code() {
		return task_code;
	}

	public void setTask_code(String task_code) {
		this.task_code = task_code;
	}

	public Integer getIs_ab_test() {
		return is_ab_test;
	}

	public void setIs_ab_test(Integer is_ab_test) {
		this.is_ab_test = is_ab_test;
	}

	public String getPage_code() {
		return page_code;
	}

	public void setPage_code(String page_code) {
		this.page_code = page_code;
	}

	/**
	 * Builds the text from every field, including ip, mac and the nested lists, each rendered by
	 * its own toString. A null field prints as "null". hour and minute print 0 when unset.
	 */
	@Override
	public String toString() {
		return "TUserBehavior{" +
				"id=" + id +
				", ak='" + ak + '\'' +
				", gu='" + gu + '\'' +
				", in=" + in +
				", st=" + st +
				", os=" + os +
				", ss='" + ss + '\'' +
				", ip='" + ip + '\'' +
				", br='" + br + '\'' +
				", lan='" + lan + '\'' +
				", fv='" + fv + '\'' +
				", ifj=" + ifj +
				", ifc=" + ifc +
				", brs='" + brs + '\'' +
				", cp='" + cp + '\'' +
				", pp='" + pp + '\'' +
				", pn='" + pn + '\'' +
				", pl=" + pl +
				", chn='" + chn + '\'' +
				", sv='" + sv + '\'' +
				", ev=" + ev +
				", et='" + et + '\'' +
				", pt='" + pt + '\'' +
				", prn='" + prn + '\'' +
				", pri=" + pri +
				", bn='" + bn + '\'' +
				", bni='" + bni + '\'' +
				", pti=" + pti +
				", nt='" + nt + '\'' +
				", no='" + no + '\'' +
				", tp='" + tp + '\'' +
				", otp=" + otp +
				", kw='" + kw + '\'' +
				", ov='" + ov + '\'' +
				", sp=" + sp +
				", pc=" + pc +
				", lot='" + lot + '\'' +
				", pm='" + pm + '\'' +
				", mac='" + mac + '\'' +
				", oid='" + oid + '\'' +
				", dn='" + dn + '\'' +
				", lat='" + lat + '\'' +
				", prs='" + prs + '\'' +
				", pvi='" + pvi + '\'' +
				", av='" + av + '\'' +
				", prm=" + prm +
				", si='" + si + '\'' +
				", sn='" + sn + '\'' +
				", par='" + par + '\'' +
				", tz=" + tz +
				", companyId=" + companyId +
				", userId=" + userId +
				", fs=" + fs +
				", merchant_id=" + merchant_id +
				", if_in_merchant='" + if_in_merchant + '\'' +
				", env='" + env + '\'' +
				", topic='" + topic + '\'' +
				", userFavoriteIds=" + userFavoriteIds +
				", userAddCarts=" + userAddCarts +
				", userInfo=" + userInfo +
				", addCartOrderItemList=" + addCartOrderItemList +
				", favoriteOrderItemList=" + favoriteOrderItemList +
				", taskNodeInfos=" + taskNodeInfos +
				", dataDt='" + dataDt + '\'' +
				", hour=" + hour +
				", minute=" + minute +
				", store_id=" + store_id +
				", province_code=" + province_code +
				", province_name='" + province_name + '\'' +
				", city_code=" + city_code +
				", city_name='" + city_name + '\'' +
				", area_code=" + area_code +
				", area_name='" + area_name + '\'' +
				", channel_code='" + channel_code + '\'' +
				", storeId=" + storeId +
				", page_id=" + page_id +
				", x=" + x +
				", y=" + y +
				", module_type='" + module_type + '\'' +
				", module_id='" + module_id + '\'' +
				", module_content_id='" + module_content_id + '\'' +
				", promotionIdList=" + promotionIdList +
				", task_code='" + task_code + '\'' +
				", is_ab_test=" + is_ab_test +
				", page_code=" + page_code +
				'}';
	}
}
