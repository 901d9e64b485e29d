package com.melsanor.dms;

/**
 * Answer to SetProperties: it carries nothing beyond the success or error checked by DMSResponse.
 */
class DMSResponseSetProperties extends DMSResponse {
}
