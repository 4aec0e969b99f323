/*
 * Wraps a Mule message as a Java bean object value that is also marked as a heavy value.
 */
package org.mule.weave.v2.el

import org.mule.runtime.api.message.Message
import org.mule.weave.v2.module.pojo.reader.{JavaBeanObjectValue, JavaHeavyValue}

class MuleMessageValue(message: Message, clazz: Class[_], locationString: () => String)
  extends JavaBeanObjectValue(message, clazz, locationString) with JavaHeavyValue {

}
