// The kernel that MotionDetectorScript wraps: motion is the share of the frame's pixels whose
// brightness changed noticeably since the previous frame. It is reported from when it rises above
// the movement threshold until it falls below the stopped threshold, and 0 otherwise.
#pragma version(1)
#pragma rs java_package_name(roza.galaxy.babymonitor)
#pragma rs_fp_relaxed

// A change of brightness larger than this (of 255) counts as a changed pixel.
#define PIXEL_CHANGE 25

rs_allocation frame;            // global slot 0: the RGBA frame the thresholds were set for
float movementThreshold;        // global slot 1
float stoppedThreshold;         // global slot 2
int moving;                     // global slot 3: 1 while motion is reported
float *motionResult;            // global slot 4: the result, bound by setBoundAllocation

static rs_allocation previous;  // the previous frame's brightness
static bool hasPrevious;

static uchar brightness(uchar4 pixel) {
    return (uchar) ((pixel.r * 77 + pixel.g * 150 + pixel.b * 29) >> 8);
}

// invokable 0
void configureMotionThresholds(rs_allocation in, float movement, float stopped) {
    frame = in;
    movementThreshold = movement;
    stoppedThreshold = stopped;
    previous = rsCreateAllocation_uchar(rsAllocationGetDimX(in), rsAllocationGetDimY(in));
    hasPrevious = false;
    moving = 0;
    *motionResult = 0;
}

// invokable 1
void detectMotion(rs_allocation in) {
    uint32_t width = rsAllocationGetDimX(in);
    uint32_t height = rsAllocationGetDimY(in);
    uint32_t changed = 0;
    for (uint32_t y = 0; y < height; y++) {
        for (uint32_t x = 0; x < width; x++) {
            uchar now = brightness(rsGetElementAt_uchar4(in, x, y));
            uchar before = rsGetElementAt_uchar(previous, x, y);
            if (hasPrevious && abs((int) now - (int) before) > PIXEL_CHANGE)
                changed++;
            rsSetElementAt_uchar(previous, now, x, y);
        }
    }
    float share = hasPrevious ? (float) changed / (width * height) : 0;
    hasPrevious = true;
    if (moving) {
        if (share < stoppedThreshold)
            moving = 0;
    } else if (share > movementThreshold) {
        moving = 1;
    }
    *motionResult = moving ? share : 0;
}
