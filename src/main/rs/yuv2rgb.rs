// The kernel that YuvToRgbScript wraps: a YUV_420_888 camera frame to RGBA pixels.
#pragma version(1)
#pragma rs java_package_name(roza.galaxy.babymonitor)
#pragma rs_fp_relaxed

// global slot 0: the camera frame, set by setInputAllocation
rs_allocation inputAllocation;

// kernel slot 1 (slot 0 is the unused root kernel): one output pixel for each frame pixel
uchar4 RS_KERNEL yuv2rgb(uint32_t x, uint32_t y) {
    uchar yValue = rsGetElementAtYuv_uchar_Y(inputAllocation, x, y);
    uchar uValue = rsGetElementAtYuv_uchar_U(inputAllocation, x, y);
    uchar vValue = rsGetElementAtYuv_uchar_V(inputAllocation, x, y);
    return rsYuvToRGBA_uchar4(yValue, uValue, vValue);
}
