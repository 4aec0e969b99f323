/*
 * A marker trait with no members of its own, used to tag execution exceptions raised while writing
 * output.
 */
package org.mule.weave.v2.core.exception

trait WriterException extends ExecutionException
