package com.alnovan.model;

/**
 * 房源详情（detail.do 的返回）
 */
public class DetailHouseModel extends HouseData {
}
