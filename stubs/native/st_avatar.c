/*
 * Stand-in for the avatar SDK's core library (libst_avatar.so): see st_avatar.h.
 */
#include <stdio.h>
#include "st_avatar.h"

#define ST_OK 0
#define ST_E_LICENSE -3
#define ST_E_NO_AVATAR -1
#define ST_E_NO_SURFACE -2

static char avatar[1024];
static int surface_width, surface_height;

int st_check_license(void) {
    return ST_E_LICENSE;
}

/*
 * 1 when the mean luma of the frame's centre (the middle half in both directions) is markedly
 * brighter than the mean of its border, as a lit face before a background; otherwise 0.
 */
int st_detect_face(const unsigned char *luma, long length, int width, int height) {
    long centre_sum = 0, border_sum = 0, centre_count = 0, border_count = 0;
    int x, y;
    if (luma == NULL || width <= 0 || height <= 0 || length < (long) width * height) {
        return 0;
    }
    for (y = 0; y < height; y++) {
        for (x = 0; x < width; x++) {
            unsigned char value = luma[(long) y * width + x];
            if (x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4) {
                centre_sum += value;
                centre_count++;
            } else {
                border_sum += value;
                border_count++;
            }
        }
    }
    if (centre_count == 0 || border_count == 0) {
        return 0;
    }
    return centre_sum / centre_count > border_sum / border_count + 40 ? 1 : 0;
}

void st_set_avatar(const char *path, const char *name) {
    snprintf(avatar, sizeof(avatar), "%s%s", path, name);
}

void st_set_surface_size(int width, int height) {
    surface_width = width;
    surface_height = height;
}

/* Renders nothing: a frame is a success once an avatar is loaded and the surface has a size. */
int st_draw_frame(int width, int height) {
    if (avatar[0] == '\0') {
        return ST_E_NO_AVATAR;
    }
    return surface_width > 0 && surface_height > 0 && width > 0 && height > 0 ? ST_OK : ST_E_NO_SURFACE;
}
