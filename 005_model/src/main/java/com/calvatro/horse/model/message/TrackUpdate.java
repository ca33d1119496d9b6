/*
 * Track update message that pairs a DoTrack with the time slot, merchant and company scope of
 * BaseUpdate, and genKey adds the track's status to the base key.
 */
package com.calvatro.horse.model.message;

import com.calvatro.horse.model.order.DoTrack;

public class TrackUpdate extends BaseUpdate {
    private DoTrack doTrack;

    public TrackUpdate(String dataDt, int hour, Long merchantId, Long companyId) {
        super(dataDt, hour, merchantId, companyId);
    }

    public TrackUpdate(String dataDt, int hour, int minute, Long merchantId, Long companyId) {
        super(dataDt, hour, minute, merchantId, companyId);
    }

    public DoTrack getDoTrack() {
        return doTrack;
    }

    public void setDoTrack(DoTrack doTrack) {
        this.doTrack = doTrack;
    }

    /**
     * doTrack must be set first, or getDoStatus on null throws NullPointerException. Since neither
     * constructor sets env, orgFlag, storeId or channelCode, those parts of the key read null.
     */
    @Override
    public String genKey(){
        StringBuilder key = new StringBuilder();
        key.append(super.genKey());
        key.append("_");
        key.append(doTrack.getDoStatus());
        return key.toString();
    }


}
