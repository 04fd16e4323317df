/*
 * Response wrapper whose JSON "list" array Moshi decodes into BindedHouse entries, alongside any
 * fields JsonResult declares.
 */
package com.torroto.citylife.web.model;

import com.squareup.moshi.Json;

import java.util.List;

public class BindedCommunitiesResult extends JsonResult{
    @Json(name = "list")
    List<BindedHouse> communities;

    public BindedCommunitiesResult() {
    }

    public List<BindedHouse> getCommunities() {
        return communities;
    }

    public void setCommunities(List<BindedHouse> communities) {
        this.communities = communities;
    }
}
