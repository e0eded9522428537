// Stand-in for the Baidu location SDK's Address: the parts of the address of a BDLocation.
package com.baidu.location;

public class Address {
    public String city;
    public String district;
    public String street;
    public String streetNumber;
}
