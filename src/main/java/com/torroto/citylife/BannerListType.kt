/*
 * Anonymous fastjson TypeReference subclass that keeps ArrayList<BannerImageView> as a runtime
 * type for parsing typed lists.
 */
package com.torroto.citylife

import com.alibaba.fastjson.TypeReference
import com.torroto.citylife.web.model.BannerImageView

import java.util.ArrayList

class BannerListType:TypeReference<ArrayList<BannerImageView>>(){}
