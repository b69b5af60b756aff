// Stands in for the server's runtime (the engine that runs dataflows, jobs and services): the
// platform information it reports, here the version of this server's own build.
package com.pb.spectrum.platform.server.stubs.platform;

import com.g1.dcg.component.VersionInfo;
import com.pb.spectrum.platform.server.common.CommonSystemUtils;
import com.pb.spectrum.platform.server.config.api.platform.VersionGroup;
import com.pb.spectrum.platform.server.runtime.api.platform.PlatformRuntimeProvider;

import java.util.Collections;

public class RuntimePlatformStub implements PlatformRuntimeProvider {
    @Override
    public VersionGroup getVersionGroup() {
        return new VersionGroup("Runtime Information",
                Collections.singletonList(new VersionInfo("Runtime", CommonSystemUtils.DISPLAY_VERSION)));
    }
}
