package com.melsanor.dms;

/**
 * Answer to a Delete: it carries nothing beyond the success or error checked by DMSResponse.
 */
class DMSResponseDeleteDocument extends DMSResponse {
}
