/*
 * Expo record of preview notice fields; text fields default to empty, while conversationId and
 * avatarPath stay null unless supplied.
 */
package com.telretor.localnotice

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

internal class LocalNoticePreview : Record {
  @Field var roleName: String = ""
  @Field var body: String = ""
  @Field var conversationId: String? = null
  @Field var avatarPath: String? = null
  @Field var channelName: String = ""
  @Field var runningTitle: String = ""
  @Field var stopLabel: String = ""
}
