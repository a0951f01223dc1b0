// Stand-in for the AWS SDK's Regions, because the AWS SDK can't be had here. Only the region the
// app uses.
package com.amazonaws.regions;

public enum Regions {
    US_WEST_2
}
