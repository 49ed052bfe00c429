/*
 * Row of table poi_temp: a place name, an address, and float latitude and longitude columns.
 */
package com.torlaren.minhang.yuan.entity;

import com.torlaren.minhang.yuan.annotation.Column;
import com.torlaren.minhang.yuan.annotation.Table;

@Table("poi_temp")
public class PointsOfInterest extends AbstractEntity {
    @Column
    public String name;
    @Column
    public String address;
    @Column
    public float latitude;
    @Column
    public float longitude;
    
}
