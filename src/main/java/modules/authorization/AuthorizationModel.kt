/*
 * Adds no members, so all of its behaviour comes from BaseModel.
 */
package modules.authorization

import raltario.BaseModel

class AuthorizationModel: BaseModel(), IAuthorizationContract.IModel
