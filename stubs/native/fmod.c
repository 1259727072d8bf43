/* Stand-in for the FMOD audio library (libfmod): the engine stand-in makes no sound, so this only
 * has to load. libfmodL is not shipped, so ZGILib's fallback from fmodL to fmod runs. */
#include <stdio.h>

__attribute__((constructor)) static void loaded(void)
{
    printf("fmod: loaded\n");
    fflush(stdout);
}
