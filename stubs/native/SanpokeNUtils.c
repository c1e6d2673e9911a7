/* Stand-in for the game's native library SanpokeNUtils: MainActivity's entry points, which the
   real library uses to start and stop its own work. Here they only keep that state. */
#include <jni.h>

static int initialized = 0;
static int running = 0;

JNIEXPORT void JNICALL Java_com_calvotor_sanpoke_MainActivity_init(JNIEnv *env, jobject self) {
    initialized = 1;
}

JNIEXPORT void JNICALL Java_com_calvotor_sanpoke_MainActivity_start(JNIEnv *env, jobject self) {
    running = initialized;
}

JNIEXPORT void JNICALL Java_com_calvotor_sanpoke_MainActivity_cancel(JNIEnv *env, jobject self) {
    running = 0;
}
