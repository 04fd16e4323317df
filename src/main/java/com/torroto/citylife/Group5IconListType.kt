/*
 * fastjson TypeReference that keeps ArrayList<IconFontView> as a runtime type for parsing.
 */
package com.torroto.citylife

import com.alibaba.fastjson.TypeReference
import com.torroto.citylife.web.model.IconFontView

import java.util.ArrayList

class Group5IconListType:TypeReference<ArrayList<IconFontView>>(){}
