/* Stand-in for the launcher's native support library (libsupport): MyActivity.init prints its call. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_ru_rendano_splash_MyActivity_init(JNIEnv *env, jobject activity)
{
    printf("support: MyActivity.init()\n");
    fflush(stdout);
}
