// Stand-in for the common adapter library's AdapterSettings: an adapter's settings, with debug text.
package nstream.adapter.common;

import swim.codec.Debug;

public interface AdapterSettings extends Debug {
}
