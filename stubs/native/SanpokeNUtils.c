/* Stand-in for the game's native library SanpokeNUtils: MainActivity's entry points, which the
   real library uses to start and stop its own work. Here they do nothing. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_calvotor_sanpoke_MainActivity_init(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_calvotor_sanpoke_MainActivity_start(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_calvotor_sanpoke_MainActivity_cancel(JNIEnv *env, jobject self) {
}
