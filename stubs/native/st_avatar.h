/*
 * Stand-in for the avatar SDK's core library (libst_avatar.so), which can't be had here. It
 * tracks no face landmarks and renders no avatar: it keeps the current avatar and the surface
 * size, finds a face with a plain brightness test, and its licence check always refuses.
 */
#ifndef ST_AVATAR_H
#define ST_AVATAR_H

int st_check_license(void);
int st_detect_face(const unsigned char *luma, long length, int width, int height);
void st_set_avatar(const char *path, const char *name);
void st_set_surface_size(int width, int height);
int st_draw_frame(int width, int height);

#endif
