/*
 * Empty model implementing the contract for ItemsSelectionPresenter.
 */
package modules.itemsSelection

import raltario.BaseModel

class ItemsSelectionModel : BaseModel(), IItemsSelectionContract.IModel {
}
